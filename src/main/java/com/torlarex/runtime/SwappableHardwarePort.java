package com.torlarex.runtime;

import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;

/**
 * Forwards hardware calls to whichever port is currently attached, so the port can be swapped
 * while the algorithm keeps holding this switch.
 */
final class SwappableHardwarePort implements HardwarePort {

    /** Something that can pause and resume detection. */
    interface DetectionControl {
        void setPaused(boolean paused);
    }

    /**
     * Both fields are volatile so that a swap made on one thread is seen by calls on another
     * without locking.
     */
    private volatile HardwarePort active;
    private volatile DetectionControl detection;

    SwappableHardwarePort(HardwarePort initial) {
        this.active = initial;
    }

    void use(HardwarePort port) {
        this.active = port;
    }

    /** Where detection's pause goes, so {@link #setDetectionPaused} can reach it. */
    void onDetectionPause(DetectionControl control) {
        this.detection = control;
    }

    @Override public void read(String parameterId) { active.read(parameterId); }
    @Override public void setInspectionLight(boolean on) { active.setInspectionLight(on); }
    @Override public void setBarcodeScannersEnabled(boolean on) { active.setBarcodeScannersEnabled(on); }

    /** Pauses the attached port and, if one is set, the detection control. */
    @Override
    public void setDetectionPaused(boolean paused) {
        // The attached port is paused first, then the detection control.
        active.setDetectionPaused(paused);
        // The field is read once, so a concurrent change cannot clear it between the null check
        // and the call.
        DetectionControl d = detection;
        if (d != null) d.setPaused(paused);
    }
}
