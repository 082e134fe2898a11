package com.torlarex.hardware.deposit;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.function.Consumer;

/** Turns the boards' readings into input events: codes, stable weight and metal. */
public final class L88SensorBridge {

    /** A net weight answer (0x56): the load cell has settled. */
    private static final int NET_WEIGHT = 0x56;
    /** The metal sensor's reading (0xCA): frequency|reference. */
    private static final int METAL = -54;

    private final Consumer<Event> sink;
    private final Consumer<CmdResultEntity> listener = this::onResult;

    public L88SensorBridge(Consumer<Event> sink) {
        this.sink = sink;
    }

    public void start() {
        L88SensorAdapter.get().addListener(listener);
    }

    public void stop() {
        L88SensorAdapter.get().removeListener(listener);
    }

    private void onResult(CmdResultEntity r) {
        String value = r.getValue();
        if (r.getFunc_code() == RvmHelper.FUNC_SCANNED) {
            String source = r.getBox_code() == 1 ? "A" : "B";
            // Article barcodes are digits only; anything else is a data-matrix code.
            sink.accept(value.matches("\\d+")
                    ? new InputEvent.BarcodeScanned(source, value)
                    : new InputEvent.DmCodeScanned(source, value));
        } else if (r.getFunc_code() == NET_WEIGHT) {
            sink.accept(new InputEvent.WeightStable(Integer.parseInt(value)));
        } else if (r.getFunc_code() == METAL) {
            sink.accept(new InputEvent.MetalMeasured(Integer.valueOf(value.substring(0, value.indexOf('|')))));
        }
    }
}
