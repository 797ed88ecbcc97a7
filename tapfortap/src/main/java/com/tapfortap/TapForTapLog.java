package com.tapfortap;

import android.util.Log;

/**
 * The SDK's log, over {@link Log}.
 */
class TapForTapLog {

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    static void v(String tag, String message) {
        Log.v(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
