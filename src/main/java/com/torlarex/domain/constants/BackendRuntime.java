package com.torlarex.domain.constants;

/** The backend the machine talks to; set from the machine's settings at start. */
public final class BackendRuntime {

    /** A usable address until the real one is set: the reserved .invalid name never resolves. */
    public static volatile String BASE_URL = "https://backend.invalid/";

    private BackendRuntime() {
    }
}
