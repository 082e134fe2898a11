package com.caltevex.yyyiotlib.serial;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;

import java.util.Map;

import okhttp3.WebSocket;

/**
 * A board reached over a serial port: commands go out as JSON or raw frames, parsed answers come
 * back through the {@link ControlCallBack}.
 */
public interface ISerialPort {

    /** Opens the port for the given product mode; false when the device cannot be opened. */
    boolean open(String productMode);

    boolean close();

    /** Sends a command given as {@code CmdEntity} JSON. */
    void sendCmdToPort(String json);

    /** Sends a ready frame. */
    void sendCmdToPort(byte[] data);

    void setReceiveCallBack(ControlCallBack controlCallBack);

    ControlCallBack getControlCallBack();

    void setWebSocket(WebSocket webSocket);

    void setFilterMap(Map<String, Integer> filterMap);

    /** Sends a firmware file to the board. */
    void updateFirmware(String path);

    /** Whether the port is open and its reader running. */
    boolean detectSerialIsNormal();
}
