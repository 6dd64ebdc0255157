/*
 * Thin static wrappers over android.util.Log. String.valueOf makes a null message print as "null"
 * rather than passing null to Log.
 */
package com.vm5.utils;

import android.util.Log;

/**
 * Log wrapper of the playable-ad SDK. One-argument calls log under the SDK's own tag.
 */
public class AdLog {
    private static final String TAG = "Adplay";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Gates the stack traces that callers print next to their error lines.
     */
    public static boolean isErrorLoggingEnabled() {
        // Asks Log.isLoggable for the SDK tag at ERROR level.
        return Log.isLoggable(TAG, Log.ERROR);
    }
}
