package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.Arrays;
import java.util.function.Consumer;

/** Reports the doors from the control board's status, on the first report and on each change. */
public final class L88DoorMonitor {

    private final Consumer<Event> sink;
    private final Runnable check = this::check;
    private boolean[] last;

    public L88DoorMonitor(Consumer<Event> sink) {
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
        boolean[] doors = {s.isUpperDoorClosed(), s.isUpperDoorLocked(), s.isLowerDoorClosed(),
                s.isLowerDoorLocked(), s.isBackDoorStatus()};
        if (Arrays.equals(doors, last)) return;
        last = doors;
        sink.accept(new InputEvent.DoorsChanged(doors[0], doors[1], doors[2], doors[3], doors[4]));
    }
}
