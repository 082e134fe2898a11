package com.caltevex.yyyiotlib.serial.manager;

import android.content.Context;

import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.util.Crc16Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds and measures control-board frames ({@code AA 55 crcL crcH func status lenL lenH data…})
 * and keeps the last sensor readings that the frames report.
 */
public class CmdHelper {
    private static final CmdHelper INSTANCE = new CmdHelper();

    /** The last sensor snapshot; shared by the status (-55) and photo-eye (0x74) frames. */
    public static PeripheralStatusEntity peripheralStatusEntity = new PeripheralStatusEntity();
    public static int current1Weight, current2Weight, current1Distance, current2Distance;

    /** 2 selects 115200 baud without parity, anything else 19200 baud with even parity. */
    private int serialFlag = 2;
    private final List<Runnable> peripheralListeners = new CopyOnWriteArrayList<>();

    private CmdHelper() {
    }

    public static CmdHelper getInstance() {
        return INSTANCE;
    }

    public int getSerialFlag() {
        return serialFlag;
    }

    /**
     * Builds one frame; the length is little-endian and the CRC covers the frame from the function
     * code on. Null data gives an empty payload. Nothing is sent.
     */
    public byte[] transToStm32CmdData2(byte func, int status, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] frame = new byte[8 + n];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[4] = func;
        frame[5] = (byte) status;
        frame[6] = (byte) n;
        frame[7] = (byte) (n >> 8);
        if (n > 0) {
            System.arraycopy(data, 0, frame, 8, n);
        }
        int crc = Crc16Utils.getCrcCode(frame, 4, 0);
        frame[2] = (byte) crc;
        frame[3] = (byte) (crc >> 8);
        return frame;
    }

    /** The payload length of a frame whose status byte is at {@code statusIndex}. */
    public int parseLen(byte[] buf, int statusIndex) {
        return (buf[statusIndex + 1] & 0xFF) | (buf[statusIndex + 2] & 0xFF) << 8;
    }

    /** Makes {@code e} the shared snapshot and notifies the listeners. */
    public void setPeripheralStatusEntity(PeripheralStatusEntity e) {
        peripheralStatusEntity = e;
        firePeripheralUpdated();
    }

    public void addPeripheralListener(Runnable listener) {
        peripheralListeners.add(listener);
    }

    public void removePeripheralListener(Runnable listener) {
        peripheralListeners.remove(listener);
    }

    /** Runs every listener; one that throws is logged and the others still run. */
    public void firePeripheralUpdated() {
        for (Runnable listener : peripheralListeners) {
            try {
                listener.run();
            } catch (Exception e) {
                Logger.e("peripheral listener failed", e);
            }
        }
    }

    /** Logs a scanner power report (0x71): box = channel, status 12 = on, 13 = off. */
    public void openAndCloseScannerPower(Context ctx, CmdResultEntity r) {
        Logger.i("[System] scanner channel " + r.getBox_code() + " power " + (r.getStatus() == 12 ? "on" : "off"));
    }

    /** Four unsigned bytes from {@code off} as "a.b.c.d". */
    public static String parseIpAddress(byte[] b, int off) {
        return (b[off] & 0xFF) + "." + (b[off + 1] & 0xFF) + "." + (b[off + 2] & 0xFF) + "." + (b[off + 3] & 0xFF);
    }

    /** {@code hexDigits / 2} bytes from {@code off} as upper-case hex without spaces. */
    public static String parseHexString(byte[] b, int off, int hexDigits) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + hexDigits / 2; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
