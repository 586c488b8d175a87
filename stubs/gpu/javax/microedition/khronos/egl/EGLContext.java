// GPU stand-in for tests: replaces android-all's EGLContext, whose EGL is native. getEGL() gives
// an EGL10 that reports one config and makes contexts; the renderer name comes from ShadowGLES10.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "eglChooseConfig":
                            ((int[]) args[4])[0] = 1;
                            return true;
                        case "eglCreateContext":
                            return new EGLContextImpl(1);
                        default:
                            // Other boolean calls succeed and object calls such as eglGetDisplay
                            // give null, where real EGL returns handles.
                            return method.getReturnType() == boolean.class ? true : null;
                    }
                });
    }
}
