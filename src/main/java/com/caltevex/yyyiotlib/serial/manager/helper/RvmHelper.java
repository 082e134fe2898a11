package com.caltevex.yyyiotlib.serial.manager.helper;

import android.content.Context;
import android.os.Build;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device connection: the control board on its serial port, and the two scan boards, whose
 * codes are reported to the callbacks as results of {@link #FUNC_SCANNED}.
 */
public final class RvmHelper {

    /** The result code of a code read by a scan board; box 1 is board A, box 2 board B. */
    public static final int FUNC_SCANNED = 0x60;

    private static final RvmHelper INSTANCE = new RvmHelper();

    private final Gson gson = new Gson();
    private final CopyOnWriteArrayList<ControlCallBack> callbacks = new CopyOnWriteArrayList<>();
    /** Hands every answer of the boards to all added callbacks. */
    private final ControlCallBack fanOut = new ControlCallBack() {
        @Override
        public void onResult(String json) {
            for (ControlCallBack cb : callbacks) cb.onResult(json);
        }

        @Override
        public void onDeviceStatusResult(int code, String msg) {
            for (ControlCallBack cb : callbacks) cb.onDeviceStatusResult(code, msg);
        }
    };

    /** Stamps each answer of the control board before handing it on. */
    private final ControlCallBack controlAnswers = new ControlCallBack() {
        @Override
        public void onResult(String json) {
            lastControlAnswerAt = System.currentTimeMillis();
            fanOut.onResult(json);
        }

        @Override
        public void onDeviceStatusResult(int code, String msg) {
            fanOut.onDeviceStatusResult(code, msg);
        }
    };
    private volatile long lastControlAnswerAt;

    private String controlPath;
    private final String[] scanPaths = new String[2];
    private final SerialPort[] scanners = new SerialPort[2];
    private volatile Recycling2SerialPort controlPort;

    private volatile boolean weightStatus;
    private volatile boolean distanceLeftStatus;
    private volatile boolean distanceRightStatus;

    private RvmHelper() {
    }

    public static RvmHelper getInstance() {
        return INSTANCE;
    }

    public void setSerialPortPath(String controlPath, String scanAPath, String scanBPath) {
        this.controlPath = controlPath;
        scanPaths[0] = scanAPath;
        scanPaths[1] = scanBPath;
    }

    /** Opens the control board and the scan boards; a board that is missing stays closed. */
    public synchronized void initDev(Context context, int devType) {
        close();
        Recycling2SerialPort port = new Recycling2SerialPort(context, controlPath);
        port.setReceiveCallBack(controlAnswers);
        // Set before open: opening already asks the board through this helper.
        controlPort = port;
        port.open(Build.MODEL == null ? "" : Build.MODEL);
        for (int i = 0; i < 2; i++) openScanner(i);
    }

    private void openScanner(int index) {
        try {
            SerialPort scanner = new SerialPort(new File(scanPaths[index]), 9600, 0, 8, 1, 0);
            scanners[index] = scanner;
            Thread reader = new Thread(() -> readCodes(index + 1, scanner), "scan-board-" + (char) ('A' + index));
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            Logger.e("scan board " + scanPaths[index] + " cannot open: " + e);
        }
    }

    /** A scan board sends each code as one line of text. */
    private void readCodes(int box, SerialPort scanner) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(scanner.getInputStream(), StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null; ) {
                String code = line.trim();
                if (code.isEmpty()) continue;
                CmdResultEntity result = new CmdResultEntity();
                result.setFunc_code(FUNC_SCANNED);
                result.setBox_code(box);
                result.setValue(code);
                result.setDesc("scan");
                fanOut.onResult(gson.toJson(result));
            }
        } catch (Exception e) {
            Logger.i("scan board " + box + " closed: " + e);
        }
        synchronized (this) {
            if (scanners[box - 1] == scanner) scanners[box - 1] = null;
        }
    }

    /** True while the scan board (1 = A, 2 = B) is open. */
    public boolean isScannerOpen(int box) {
        return scanners[box - 1] != null;
    }

    public synchronized void close() {
        if (controlPort != null) controlPort.close();
        controlPort = null;
        for (int i = 0; i < 2; i++) {
            if (scanners[i] != null) scanners[i].closeSerial();
            scanners[i] = null;
        }
    }

    /** Adds a callback once: opening the boards again does not hand each answer to it twice. */
    public void addControlCallBack(ControlCallBack callBack) {
        callbacks.addIfAbsent(callBack);
    }

    /** When the control board last answered, in epoch milliseconds. */
    public long lastControlAnswerAt() {
        return lastControlAnswerAt;
    }

    private void send(int func, int box, int status, String value, String name) {
        Recycling2SerialPort port = controlPort;
        if (port == null) return;
        port.sendCmdToPort(gson.toJson(new CmdEntity(func, box, status, value, name)));
    }

    public void getDistanceByDId(int dId) {
        send(0x57, dId, 0, "0", "getDistanceByDId");
    }

    public void getWeightByWId(int wId) {
        send(0x56, wId, 0, "0", "getWeightByWId");
    }

    /** Asks for the board's address and id (0x21) and its firmware text (0x76). */
    public void requestIdentity() {
        send(0x21, 0, 0, "0", "identity");
        send(0x76, 0, 0, "0", "firmware");
    }

    /** The inspection lamp is switch 1. */
    public void powerOnInsideLamp(boolean on) {
        send(0x51, 0, on ? 1 : 0, "1", "insideLamp");
    }

    /** The entrance ring light: 1 red, 2 green, 3 blue, 4 yellow. */
    public void set360LedColor(int colorId) {
        send(0x5F, 1, 0, String.valueOf(colorId), "ringLight");
    }

    /** Powers scan board 1 (A) or 2 (B); the board confirms with a 0x71 report. */
    public void turnOnOrOffScannerPower(int channel, boolean on) {
        send(0x5B, channel, 0, on ? "1" : "0", "scannerPower");
    }

    public boolean isWeightStatus() {
        return weightStatus;
    }

    public void setWeightStatus(boolean weightStatus) {
        this.weightStatus = weightStatus;
    }

    public boolean isDistanceLeftStatus() {
        return distanceLeftStatus;
    }

    public void setDistanceLeftStatus(boolean distanceLeftStatus) {
        this.distanceLeftStatus = distanceLeftStatus;
    }

    public boolean isDistanceRightStatus() {
        return distanceRightStatus;
    }

    public void setDistanceRightStatus(boolean distanceRightStatus) {
        this.distanceRightStatus = distanceRightStatus;
    }
}
