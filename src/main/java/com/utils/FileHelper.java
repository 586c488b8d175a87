/*
 * Holds the context given to Init in a static field; each call replaces it.
 */
package com.utils;

import android.content.Context;

public class FileHelper {

    private static Context sContext;

    public static void Init(Context context) {
        sContext = context;
    }
}
