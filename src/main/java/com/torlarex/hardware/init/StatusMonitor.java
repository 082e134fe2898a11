/*
 * Subclasses turn the shared peripheral status into a flag array and an event. The check runnable
 * is registered with CmdHelper between start and stop; it compares the array with the last one and
 * sends the event only on a change.
 */
package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.torlarex.smartrecycling.events.Event;

import java.util.Arrays;
import java.util.function.Consumer;

/** Reports a part of the control board's status, on its first report and on each change. */
abstract class StatusMonitor {

    private final Consumer<Event> sink;
    /**
     * Kept in a field so that stop removes the same runnable that start registered.
     */
    private final Runnable check = this::check;
    private boolean[] last;

    StatusMonitor(Consumer<Event> sink) {
        this.sink = sink;
    }

    public void start() {
        CmdHelper.getInstance().addPeripheralListener(check);
    }

    public void stop() {
        CmdHelper.getInstance().removePeripheralListener(check);
    }

    abstract boolean[] read(PeripheralStatusEntity status);

    abstract Event event(boolean[] state);

    private synchronized void check() {
        boolean[] state = read(CmdHelper.peripheralStatusEntity);
        // last starts null, so the first check always differs and reports.
        if (Arrays.equals(state, last)) return;
        last = state;
        sink.accept(event(state));
    }
}
