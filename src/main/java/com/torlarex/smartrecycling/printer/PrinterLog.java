package com.torlarex.smartrecycling.printer;

import com.torlarex.domain.Logger;

/** The printer tier's logger; logcat until the app routes it. */
public final class PrinterLog {

    private static volatile Logger logger = Logger.logcat("PrinterLog");

    private PrinterLog() {
    }

    public static void set(Logger l) {
        logger = l;
    }

    public static Logger get() {
        return logger;
    }
}
