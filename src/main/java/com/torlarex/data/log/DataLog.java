package com.torlarex.data.log;

import com.torlarex.domain.Logger;

/** The data tier's logger; logcat until the app routes it. */
public final class DataLog {

    private static volatile Logger logger = Logger.logcat("DataLog");

    private DataLog() {
    }

    public static void set(Logger l) {
        logger = l;
    }

    public static Logger get() {
        return logger;
    }
}
