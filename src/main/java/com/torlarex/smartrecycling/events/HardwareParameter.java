package com.torlarex.smartrecycling.events;

/** One item of the hardware check. */
public final class HardwareParameter {
    public final String id;
    public final String label;
    /** How long the check waits for this parameter's answer. */
    public final long timeoutMillis;
    /** A critical board: the keepalive keeps asking it after the check. */
    public final boolean critical;

    public HardwareParameter(String id, String label, long timeoutMillis, boolean critical) {
        this.id = id;
        this.label = label;
        this.timeoutMillis = timeoutMillis;
        this.critical = critical;
    }
}
