package com.torlarex.hardware.l88;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.gson.Gson;
import com.torlarex.hardware.log.HwLog;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Receives every answer of the L88 boards, keeps what the machine asks for later (its id,
 * firmware and weight) and hands each parsed answer to the listeners.
 */
public final class L88SensorAdapter implements ControlCallBack {

    private static final L88SensorAdapter INSTANCE = new L88SensorAdapter();

    private final Gson gson = new Gson();
    private final CopyOnWriteArrayList<Consumer<CmdResultEntity>> listeners = new CopyOnWriteArrayList<>();
    private volatile String machineId;
    private volatile String firmware;

    private L88SensorAdapter() {
    }

    public static L88SensorAdapter get() {
        return INSTANCE;
    }

    @Override
    public void onResult(String json) {
        CmdResultEntity result = gson.fromJson(json, CmdResultEntity.class);
        if (result.getFunc_code() == 0x21 && result.getValue() != null) {
            // "ip|id": the id is what the backend knows the machine by.
            machineId = result.getValue().substring(result.getValue().indexOf('|') + 1);
        } else if (result.getFunc_code() == 0x76) {
            firmware = result.getValue();
        }
        for (Consumer<CmdResultEntity> listener : listeners) listener.accept(result);
    }

    @Override
    public void onDeviceStatusResult(int code, String msg) {
        HwLog.get().i("[L88SensorAdapter] device status " + code + ": " + msg);
    }

    /** Adds a listener once, so a runtime that starts its boards again still gets each answer once. */
    public void addListener(Consumer<CmdResultEntity> listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Consumer<CmdResultEntity> listener) {
        listeners.remove(listener);
    }

    /** Asks scale 1 for its weight; {@link #isWeightStatus()} turns true when it answers. */
    public void requestWeight() {
        RvmHelper.getInstance().setWeightStatus(false);
        RvmHelper.getInstance().getWeightByWId(1);
    }

    public boolean isWeightStatus() {
        return RvmHelper.getInstance().isWeightStatus();
    }

    public int getCurrentWeightGrams() {
        return CmdHelper.current1Weight;
    }

    public void requestIdentity() {
        RvmHelper.getInstance().requestIdentity();
    }

    /** The control board's id, or null before it has answered. */
    public String machineId() {
        return machineId;
    }

    /** The control board's firmware text, or null before it has answered. */
    public String firmwareVersion() {
        return firmware;
    }
}
