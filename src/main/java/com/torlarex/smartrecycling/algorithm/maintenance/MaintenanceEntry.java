package com.torlarex.smartrecycling.algorithm.maintenance;

import java.util.function.Supplier;

/** The gate to the maintenance screen: the operator code must match the template's. */
public final class MaintenanceEntry {

    private final Supplier<String> operatorCode;

    public MaintenanceEntry(Supplier<String> operatorCode) {
        this.operatorCode = operatorCode;
    }

    /** True only for the configured code; without one, no code opens it. */
    public boolean accepts(String entered) {
        String code = operatorCode.get();
        return code != null && !code.isEmpty() && code.equals(entered);
    }
}
