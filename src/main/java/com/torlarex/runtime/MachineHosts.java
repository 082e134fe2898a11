package com.torlarex.runtime;

import com.torlarex.domain.constants.BackendRuntime;

/**
 * The backend address the machine talks to.
 */
public final class MachineHosts {

    /** Empty until set. */
    private static volatile String backendUrl = "";

    private MachineHosts() {}

    /** Sets the backend address; null becomes empty. */
    public static void setBackendUrl(String backendUrl) {
        // Null is normalised before the library's base URL is set, so that URL is never null
        // either.
        MachineHosts.backendUrl = backendUrl == null ? "" : backendUrl;
        // also hand it to the library's base URL
        BackendRuntime.BASE_URL = MachineHosts.backendUrl;
    }

    /** The backend address, empty until set. */
    public static String backendUrl() { return backendUrl; }

}
