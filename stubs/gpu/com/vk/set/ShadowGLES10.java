// GPU stand-in for tests: a Robolectric shadow of GLES10, whose methods are native. The renderer
// name is the system property gpu.renderer (unset: null, as glGetString may return).
package com.vk.set;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected static String glGetString(int name) {
        // Returns the property for any name, where real GL answers vendor, version and extensions
        // separately.
        return System.getProperty("gpu.renderer");
    }
}
