package com.torlarex.domain.hardware;

/** The board's load figures; a figure that cannot be read is NaN, the NPU usage null. */
public interface DeviceMetricsPort {
    double getCpuUsage();

    double getMemoryUsage();

    double getProcessCpuUsage();

    String getNpuUsage();
}
