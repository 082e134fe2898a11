package com.caltevex.yyyiotlib.util;

/**
 * CRC-16/MODBUS (initial value 0xFFFF, reflected polynomial 0xA001).
 */
public final class Crc16Utils {

    private Crc16Utils() {
    }

    /** The CRC of {@code data[start .. data.length - tail)}, 0..0xFFFF. */
    public static int getCrcCode(byte[] data, int start, int tail) {
        int crc = 0xFFFF;
        for (int i = start; i < data.length - tail; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
