// GPU stand-in for tests: android-all's EGLContextImpl builds a native GLImpl, and EGL10's
// EGL_NO_CONTEXT is one of these.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

public class EGLContextImpl extends EGLContext {

    /**
     * Ignores the handle, which Android's own class keeps along with a new GL instance.
     */
    public EGLContextImpl(long context) {
    }
}
