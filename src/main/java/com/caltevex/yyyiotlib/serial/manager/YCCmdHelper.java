package com.caltevex.yyyiotlib.serial.manager;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

/**
 * Frames of the lock and relay boards: {@code H0 H1 H2 H3 len box func data… chk}, where len is
 * the whole frame length and chk the low byte of the sum of all bytes before it.
 */
public final class YCCmdHelper {
    private static final byte[] LOCK_HEADER = {0x57, 0x4B, 0x4C, 0x59};
    private static final byte[] RELAY_HEADER = {0x1A, 0x2B, 0x3C, 0x4D};

    private YCCmdHelper() {
    }

    /**
     * Builds a request. Both the lock and the relay board take the lock header
     * {@code 57 4B 4C 59} on requests; only their answers differ in header.
     */
    public static byte[] transYCCmdData(int boxCode, byte funcCode, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] frame = new byte[8 + n];
        System.arraycopy(LOCK_HEADER, 0, frame, 0, 4);
        frame[4] = (byte) frame.length;
        frame[5] = (byte) boxCode;
        frame[6] = funcCode;
        if (n > 0) {
            System.arraycopy(data, 0, frame, 7, n);
        }
        frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * Parses an answer of either board. Never returns null: a frame with an unknown header, a
     * wrong length or a wrong checksum gives status -1 and desc "bad frame".
     */
    public static CmdResultEntity transToAndroidReadableData(byte[] frame) {
        CmdResultEntity result = new CmdResultEntity();
        result.setRaw_data(DataConvertUtil.byte2HexStr(frame, true));
        boolean lock = hasHeader(frame, LOCK_HEADER);
        if (!(lock || hasHeader(frame, RELAY_HEADER)) || frame.length < 8 || (frame[4] & 0xFF) != frame.length
                || (frame[frame.length - 1] & 0xFF) != checksum(frame, frame.length - 1)) {
            result.setStatus(-1);
            result.setDesc("bad frame");
            return result;
        }
        int len = frame.length;
        result.setBox_code(frame[5] & 0xFF);
        result.setFunc_code(frame[6]);
        result.setStatus(len > 8 ? frame[7] & 0xFF : 0);
        StringBuilder value = new StringBuilder();
        for (int i = 7; i < len - 1; i++) {
            if (i > 7) {
                value.append('|');
            }
            value.append(frame[i] & 0xFF);
        }
        result.setValue(value.toString());
        result.setDesc(lock ? "lock" : "relay");
        return result;
    }

    private static boolean hasHeader(byte[] frame, byte[] header) {
        if (frame == null || frame.length < header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (frame[i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    private static int checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }
}
