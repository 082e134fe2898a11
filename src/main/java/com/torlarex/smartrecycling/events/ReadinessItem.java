package com.torlarex.smartrecycling.events;

/** One condition of the machine's readiness; detail says what is wrong, null when ready. */
public final class ReadinessItem {
    public final String id;
    public final String label;
    public final boolean ready;
    public final String detail;

    public ReadinessItem(String id, String label, boolean ready, String detail) {
        this.id = id;
        this.label = label;
        this.ready = ready;
        this.detail = detail;
    }
}
