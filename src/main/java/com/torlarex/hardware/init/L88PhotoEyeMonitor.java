/*
 * Reads photo-eye sensors 1 to 4 from the board's status; StatusMonitor sends a PhotoEyesChanged
 * event whenever the four flags differ from the last ones sent.
 */
package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.function.Consumer;

/** Reports the four photo-eyes from the control board's status. */
public final class L88PhotoEyeMonitor extends StatusMonitor {

    public L88PhotoEyeMonitor(Consumer<Event> sink) {
        super(sink);
    }

    @Override
    boolean[] read(PeripheralStatusEntity s) {
        return new boolean[]{s.isLightSensorActivated(1), s.isLightSensorActivated(2), s.isLightSensorActivated(3),
                s.isLightSensorActivated(4)};
    }

    @Override
    Event event(boolean[] e) {
        // Index i holds sensor i+1, as read() fills the array.
        return new InputEvent.PhotoEyesChanged(e[0], e[1], e[2], e[3]);
    }
}
