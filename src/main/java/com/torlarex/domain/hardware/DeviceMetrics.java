package com.torlarex.domain.hardware;

/** Process-wide holder of the board metrics; null until the app installs them. */
public final class DeviceMetrics {

    private static volatile DeviceMetricsPort port;

    private DeviceMetrics() {
    }

    public static void set(DeviceMetricsPort p) {
        port = p;
    }

    public static DeviceMetricsPort get() {
        return port;
    }
}
