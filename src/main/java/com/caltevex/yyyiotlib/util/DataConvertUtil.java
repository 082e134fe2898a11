package com.caltevex.yyyiotlib.util;

/**
 * Byte and number conversions for the board frames.
 */
public final class DataConvertUtil {

    private DataConvertUtil() {
    }

    /** Upper-case hex, e.g. "AA 55 1A" when spaced, "AA551A" otherwise. */
    public static String byte2HexStr(byte[] b, boolean spaced) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Four bytes, low byte first. */
    public static byte[] intToBytesLittle(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Unsigned 16-bit value of a low and a high byte. */
    public static int bytesToInt(byte lo, byte hi) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    /** Signed 32-bit little-endian value at {@code off}. */
    public static int bytesToIntLittle(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Unsigned 32-bit big-endian value at {@code off}. */
    public static long bytesToIntBig(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24) | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    /** Unsigned 16-bit big-endian value at {@code off}. */
    public static int bytesToIntBig2(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    /** Live weight in grams of a 0x56 frame. */
    public static int parseNowWeight(byte[] f) {
        return weightAt10(f);
    }

    /** Tare weight in grams of a 0x56 frame. */
    public static int parsePeelWeight(byte[] f) {
        return weightAt10(f);
    }

    /** Net weight in grams of a 0x56 frame. */
    public static int parseNetWeight(byte[] f) {
        return weightAt10(f);
    }

    /** Temperature in °C of a 0x5C frame. */
    public static double parseTemperature(byte[] f) {
        return f.length < 10 ? 0 : (short) bytesToInt(f[8], f[9]) / 10.0;
    }

    /** Relative humidity in % of a 0x5C frame. */
    public static double parseHumidity(byte[] f) {
        return f.length < 12 ? 0 : (short) bytesToInt(f[10], f[11]) / 10.0;
    }

    private static int weightAt10(byte[] f) {
        return f.length < 14 ? 0 : bytesToIntLittle(f, 10);
    }
}
