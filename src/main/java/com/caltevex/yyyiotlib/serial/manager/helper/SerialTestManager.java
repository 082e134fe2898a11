package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;

import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.google.gson.Gson;

/**
 * The meter board (load cell and metal sensor). It speaks the control board's frames, so it is
 * read through a second {@link Recycling2SerialPort}; answers before a callback is set are dropped.
 */
public final class SerialTestManager {

    private static final SerialTestManager INSTANCE = new SerialTestManager();

    private volatile Recycling2SerialPort meterPort;
    private volatile ControlCallBack callback;
    private volatile long lastAnswerAt;
    private final Gson gson = new Gson();
    private final ControlCallBack forward = new ControlCallBack() {
        @Override
        public void onResult(String json) {
            lastAnswerAt = System.currentTimeMillis();
            // The firmware answer is the ping's own: the callback's firmware is the control board's.
            ControlCallBack cb = callback;
            if (cb != null && gson.fromJson(json, CmdResultEntity.class).getFunc_code() != 0x76) cb.onResult(json);
        }

        @Override
        public void onDeviceStatusResult(int code, String msg) {
            ControlCallBack cb = callback;
            if (cb != null) cb.onDeviceStatusResult(code, msg);
        }
    };

    private SerialTestManager() {
    }

    public static SerialTestManager getInstance() {
        return INSTANCE;
    }

    /** Opens the meter port; false when the board is missing. */
    public synchronized boolean openMeterPort(Context context, String devPath) {
        closeMeterPort();
        Recycling2SerialPort port = new Recycling2SerialPort(context, devPath);
        port.setReceiveCallBack(forward);
        boolean open = port.open("meter");
        meterPort = open ? port : null;
        return open;
    }

    public synchronized void closeMeterPort() {
        if (meterPort != null) meterPort.close();
        meterPort = null;
    }

    /** Asks the meter board for its firmware text; the answer moves {@link #lastAnswerAt()}. */
    public void ping() {
        Recycling2SerialPort port = meterPort;
        if (port != null) port.sendCmdToPort(gson.toJson(new CmdEntity(0x76, 0, 0, "0", "firmware")));
    }

    /** When the meter board last answered, in epoch milliseconds. */
    public long lastAnswerAt() {
        return lastAnswerAt;
    }

    public void setSerialPortCallback(ControlCallBack callBack) {
        this.callback = callBack;
    }
}
