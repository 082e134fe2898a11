package com.torlarex.domain;

import android.util.Log;

/** A tier's log sink; the app routes every tier into its own logger. */
public interface Logger {
    void d(String message);

    void i(String message);

    void w(String message);

    void e(String message);

    void e(String message, Throwable t);

    /** The logger a tier uses before the app routes it: logcat under {@code tag}. */
    static Logger logcat(String tag) {
        return new Logger() {
            @Override public void d(String m) { Log.d(tag, m); }
            @Override public void i(String m) { Log.i(tag, m); }
            @Override public void w(String m) { Log.w(tag, m); }
            @Override public void e(String m) { Log.e(tag, m); }
            @Override public void e(String m, Throwable t) { Log.e(tag, m, t); }
        };
    }
}
