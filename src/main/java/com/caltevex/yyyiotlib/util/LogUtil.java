/*
 * Passes each tag and message straight to Android's Log at info or error level.
 */
package com.caltevex.yyyiotlib.util;

import android.util.Log;

/**
 * Tagged logging for the serial ports.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
