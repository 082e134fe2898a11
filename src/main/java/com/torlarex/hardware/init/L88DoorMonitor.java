/*
 * Reads five door flags from the control board's status; StatusMonitor sends a DoorsChanged event
 * when any of them changes.
 */
package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.function.Consumer;

/** Reports the doors from the control board's status. */
public final class L88DoorMonitor extends StatusMonitor {

    public L88DoorMonitor(Consumer<Event> sink) {
        super(sink);
    }

    @Override
    boolean[] read(PeripheralStatusEntity s) {
        // This order fixes each flag's index in event(): upper closed, upper locked, lower closed,
        // lower locked, back door.
        return new boolean[]{s.isUpperDoorClosed(), s.isUpperDoorLocked(), s.isLowerDoorClosed(), s.isLowerDoorLocked(),
                s.isBackDoorStatus()};
    }

    @Override
    Event event(boolean[] d) {
        return new InputEvent.DoorsChanged(d[0], d[1], d[2], d[3], d[4]);
    }
}
