package com.torlarex.smartrecycling.aicamera;

import com.torlarex.domain.Logger;

/** The AI tier's logger; logcat until the app routes it. */
public final class AiLog {

    private static volatile Logger logger = Logger.logcat("AiLog");

    private AiLog() {
    }

    public static void set(Logger l) {
        logger = l;
    }

    public static Logger get() {
        return logger;
    }
}
