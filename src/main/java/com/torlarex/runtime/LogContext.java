package com.torlarex.runtime;

import com.torlarex.smartrecycling.events.Event;

import eu.smartrecycling.base.logging.RvmLogger;

import java.lang.reflect.Field;

/**
 * Follows the event stream into the log: one line per event, and so also into the open
 * transaction's log. Runs on the bus thread and never throws.
 */
final class LogContext {

    private LogContext() {
    }

    /** Logs the event's class name and public fields, e.g. "StateChanged from=IDLE to=WAIT_BARCODE". */
    static void follow(Event event) {
        try {
            StringBuilder line = new StringBuilder("[event] ").append(event.getClass().getSimpleName());
            for (Field f : event.getClass().getFields()) {
                line.append(' ').append(f.getName()).append('=').append(f.get(event));
            }
            RvmLogger.d(line.toString());
        } catch (Throwable ignored) {
            // A line that cannot be made is lost; the bus goes on.
        }
    }
}
