package com.torlarex.hardware.motor;

import java.util.GregorianCalendar;

/**
 * Register map and word decoding for the PLC-driven servo axes.
 */
public final class PlcServo {

    // ── Registers ──────────────────────────────────────────────────────────────────
    static final int REG_SORTER_POSITION_STATE = 0x01FC;
    /**
     * The speed registers are spaced 6 apart; speedRegister maps the POSITION_* targets onto them.
     */
    static final int REG_SORTER_SPEED_LEFT = 0x040C;
    static final int REG_SORTER_SPEED_CENTER = 0x0412;
    static final int REG_SORTER_SPEED_RIGHT = 0x0418;

    static final int REG_SORTER_HOMING_SPEED = 0x0406;
    static final int REG_PLC_SOFTWARE_VERSION = 0x17D0; // 6096

    static final int COIL_TRIGGER_SERVO_READ = 0xC032;

    /** Register addresses of each axis: actual torque, peak torque, deviation pulse, actual speed. */
    public enum Axis {
        SORTER  (0x0028, 0x0046, 0x0472, 0x046E),
        COMPACTOR(0x0014, 0x003C, 0x045E, 0x045A);

        final int actualTorque;
        final int peakTorque;
        final int deviationPulse;
        final int actualSpeed;

        Axis(int actualTorque, int peakTorque, int deviationPulse, int actualSpeed) {
            this.actualTorque = actualTorque;
            this.peakTorque = peakTorque;
            this.deviationPulse = deviationPulse;
            this.actualSpeed = actualSpeed;
        }
    }

    public static final int POSITION_UNKNOWN = -1, POSITION_MOVING = 0, POSITION_LEFT = 1, POSITION_CENTER = 2,
        POSITION_RIGHT = 3;

    /** Lowest PLC software version, written as yyyyMMdd, that supports jam detection. */
    public static final int MIN_JAM_DETECTION_FIRMWARE = 20_260_812;

    private PlcServo() {}

    /**
     * Sign-extends the single word, so 0xFFFF reads as -1; null for a null or empty array.
     */
    public static Long signedWord(short[] words) { return words != null && words.length >= 1 ? (long) words[0] : null; }
    /**
     * Zero-extends instead, so 0xFFFF reads as 65535.
     */
    static Integer unsignedWord(short[] words) { return words != null && words.length >= 1 ? words[0] & 0xFFFF : null; }

    /** DINT over two words, high word first, sign-extended. */
    public static Long dintHighWordFirst(short[] words) {
        // The int cast sign-extends the 32-bit value, e.g. {0xFFFF, 0xFFFE} gives 0xFFFFFFFE,
        // which is -2.
        return words == null || words.length < 2 ? null : (long) (int) ((((long) words[0] & 0xFFFFL) << 16) | ((long) words[1] & 0xFFFFL));
    }

    /** The PLC software version: the low word first. */
    public static Long versionLowWordFirst(short[] words) {
        // Not sign-extended, so the result is always 0..0xFFFFFFFF. For example, 20260812 is
        // 0x013527CC and arrives as {0x27CC, 0x0135}.
        return words != null && words.length >= 2 ? ((long) words[1] & 0xFFFFL) << 16 | ((long) words[0] & 0xFFFFL) : null;
    }

    /** One of the POSITION_* values; anything outside 0..3 reads as unknown. */
    public static int position(short[] words) {
        Integer p = unsignedWord(words);
        // The unsigned word is never negative, so only 0..3 pass through; a raw 0xFFFF (65535) or
        // a null or empty array reads as unknown.
        return p == null ? POSITION_UNKNOWN : p >= POSITION_UNKNOWN && p <= POSITION_RIGHT ? p : POSITION_UNKNOWN;
    }

    /** Speed mode 1: a signed integer in the second word; otherwise a float, low word first. */
    public static Float speed(short[] words, int speedMode) {
        if (words == null || words.length < 2) return null;
        // The first word is ignored here and the second is read as a signed 16-bit value.
        if (speedMode == 1) return (float) words[1];
        // IEEE 754 bits with words[1] as the high half, e.g. 1.0f (0x3F800000) arrives as {0x0000,
        // 0x3F80}.
        return Float.intBitsToFloat(((words[1] & 0xFFFF) << 16) | (words[0] & 0xFFFF));
    }

    /** The inverse of {@link #speed(short[], int)}. */
    public static short[] speedWords(float pulsesPerSecond, int speedMode) {
        // The float goes through int to short: the fraction is truncated (1200.7f writes 1200),
        // and 40000f wraps to -25536.
        if (speedMode == 1) return new short[]{0, (short) pulsesPerSecond};
        int bits = Float.floatToIntBits(pulsesPerSecond);
        // The low half goes first, mirroring speed(), so that speed(speedWords(v, m), m) returns v
        // in float mode.
        return new short[]{(short) (bits & 0xFFFF), (short) ((bits >> 16) & 0xFFFF)};
    }

    /** True only for an 8-digit version that is a real calendar date not before the minimum. */
    public static boolean supportsJamDetection(long softwareVersion) {
        // This rejects anything that is not 8 digits, such as a register reading of 0, before the
        // calendar check.
        if (softwareVersion < 10_000_000L || softwareVersion > 99_999_999L) return false;
        if (!isCalendarDate(softwareVersion)) return false;
        // In yyyyMMdd form, numeric order equals date order, so a plain comparison is enough.
        return softwareVersion >= MIN_JAM_DETECTION_FIRMWARE;
    }

    /** Reads the value as yyyyMMdd. */
    private static boolean isCalendarDate(long v) {
        int y = (int) (v / 10_000L);
        int m = (int) ((v / 100L) % 100L);
        int d = (int) (v % 100L);
        // Month 00 or 13 and up, and day 00, are rejected before the calendar is consulted.
        if (m < 1 || m > 12 || d < 1) return false;
        GregorianCalendar c = new GregorianCalendar();
        c.setLenient(false);
        // Clearing drops the current time fields, so only the year and month set below decide the
        // month length.
        c.clear();
        c.set(y, m - 1, 1);
        // The month length accounts for leap years: 20240229 passes, while 20250229 and 20250431
        // fail.
        return d <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Speed register for a target position, or -1. */
    static int speedRegister(int target) {
        // Moving, unknown and any other value give -1.
        switch (target) {
            case POSITION_LEFT: return REG_SORTER_SPEED_LEFT;
            case POSITION_CENTER: return REG_SORTER_SPEED_CENTER;
            case POSITION_RIGHT: return REG_SORTER_SPEED_RIGHT;
            default: return -1;
        }
    }

    /**
     * When valid is false, every reading is 0; check valid before using the numbers.
     */
    public static final class Sample {
        public final boolean valid;
        public final long actualTorque;
        public final long peakTorque;
        public final long deviationPulse;
        public final long actualSpeed;

        Sample(boolean valid, long actualTorque, long peakTorque, long deviationPulse, long actualSpeed) {
            this.valid = valid;
            this.actualTorque = actualTorque;
            this.peakTorque = peakTorque;
            this.deviationPulse = deviationPulse;
            this.actualSpeed = actualSpeed;
        }

        static Sample invalid() { return new Sample(false, 0, 0, 0, 0); }
        @Override public String toString() {
            return valid ? "torque=" + actualTorque + " peak=" + peakTorque + " pulse=" + deviationPulse
                       + " speed=" + actualSpeed : "invalid";
        }
    }
}
