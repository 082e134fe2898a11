package com.caltevex.yyyiotlib.serial.callback;

/**
 * Receives what a serial port reports.
 */
public interface ControlCallBack {

    /** A parsed board answer as {@code CmdResultEntity} JSON. */
    void onResult(String json);

    /** A port or upgrade event, such as 401/402/403 or upgrade progress (0x23). */
    void onDeviceStatusResult(int code, String msg);
}
