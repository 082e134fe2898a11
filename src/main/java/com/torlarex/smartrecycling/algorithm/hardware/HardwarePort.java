package com.torlarex.smartrecycling.algorithm.hardware;

/**
 * The hardware as the algorithm sees it. Each {@link #read} is answered by exactly one
 * {@code HardwareEvent.ParameterReported}; the commands do nothing unless a port implements them.
 */
public interface HardwarePort {
    void read(String parameterId);

    default void setInspectionLight(boolean on) {
    }

    default void setBarcodeScannersEnabled(boolean on) {
    }

    default void setDetectionPaused(boolean paused) {
    }
}
