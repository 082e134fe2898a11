package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.Arrays;
import java.util.function.Consumer;

/** Reports the four photo-eyes from the control board, on the first report and on each change. */
public final class L88PhotoEyeMonitor {

    private final Consumer<Event> sink;
    private final Runnable check = this::check;
    private boolean[] last;

    public L88PhotoEyeMonitor(Consumer<Event> sink) {
        this.sink = sink;
    }

    public void start() {
        CmdHelper.getInstance().addPeripheralListener(check);
    }

    public void stop() {
        CmdHelper.getInstance().removePeripheralListener(check);
    }

    private synchronized void check() {
        PeripheralStatusEntity s = CmdHelper.peripheralStatusEntity;
        boolean[] eyes = {s.isLightSensorActivated(1), s.isLightSensorActivated(2), s.isLightSensorActivated(3),
                s.isLightSensorActivated(4)};
        if (Arrays.equals(eyes, last)) return;
        last = eyes;
        sink.accept(new InputEvent.PhotoEyesChanged(eyes[0], eyes[1], eyes[2], eyes[3]));
    }
}
