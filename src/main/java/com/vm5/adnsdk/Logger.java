/*
 * Thin wrapper that passes each level to the matching android.util.Log call with the caller's tag;
 * nothing is filtered, so every message is written.
 */
package com.vm5.adnsdk;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
class Logger {

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
