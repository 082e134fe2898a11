package com.caltevex.logger;

import android.util.Log;

/**
 * Static logging facade of the device layer, written to Android's log under the tag "Caltevex".
 */
public final class Logger {
    private static final String TAG = "Caltevex";

    private Logger() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
