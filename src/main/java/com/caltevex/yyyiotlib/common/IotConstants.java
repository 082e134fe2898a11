package com.caltevex.yyyiotlib.common;

/**
 * Switches shared by the serial ports.
 */
public final class IotConstants {

    /** While false, the ports send nothing and the control-board reader stops. */
    public static boolean DEVICE_NORMAL_USE = true;

    private IotConstants() {
    }
}
