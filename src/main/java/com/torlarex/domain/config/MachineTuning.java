package com.torlarex.domain.config;

/** Per-machine corrections, read when the vision starts. */
public final class MachineTuning {

    /** Factors on the sized container's mm length and height; 1 means no correction. */
    public static volatile float aiWidthRatio = 1f, aiHeightRatio = 1f;

    private MachineTuning() {
    }
}
