/*
 * Holds the context and activity given to Init in static fields; each call replaces both.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;

public class Utils {

    private static Context sContext;
    private static Activity sActivity;

    public static void Init(Context context, Activity activity) {
        sContext = context;
        sActivity = activity;
    }
}
