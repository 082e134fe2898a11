package com.caltevex.yyyiotlib.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helpers for the photo-eye frame, which ends with a count byte and a 4-byte timestamp.
 */
public final class ByteToHexUtils {

    private ByteToHexUtils() {
    }

    public static byte[] extractLast4Bytes(byte[] b) {
        byte[] last = new byte[4];
        System.arraycopy(b, b.length - 4, last, 0, 4);
        return last;
    }

    /** The byte just before the 4-byte timestamp. */
    public static int extractLastBytes(byte[] b) {
        return b[b.length - 5];
    }

    /** Four bytes as an unsigned 32-bit value in the given order. */
    public static long bytesToTimestamp(byte[] four, ByteOrder order) {
        return ByteBuffer.wrap(four).order(order).getInt() & 0xFFFFFFFFL;
    }

    /** Two upper-case hex digits per byte. */
    public static String[] byteArrayToHexArray(byte[] b) {
        String[] hex = new String[b.length];
        for (int i = 0; i < b.length; i++) {
            hex[i] = String.format("%02X", b[i] & 0xFF);
        }
        return hex;
    }
}
