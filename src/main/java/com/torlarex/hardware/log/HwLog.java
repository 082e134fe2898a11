package com.torlarex.hardware.log;

import com.torlarex.domain.Logger;

/** The hardware tier's logger; logcat until the app routes it. */
public final class HwLog {

    private static volatile Logger logger = Logger.logcat("HwLog");

    private HwLog() {
    }

    public static void set(Logger l) {
        logger = l;
    }

    public static Logger get() {
        return logger;
    }
}
