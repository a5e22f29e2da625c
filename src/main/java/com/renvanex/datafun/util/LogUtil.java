/*
 * Writes error and warning messages to the Android log under one shared tag.
 */
package com.renvanex.datafun.util;

import android.util.Log;

/**
 * Logging of the analytics SDK under one tag.
 */
public class LogUtil {
    private static final String TAG = "ymn_datafun";

    /**
     * String.format throws when the format and the args do not match.
     */
    public static void eFormat(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
