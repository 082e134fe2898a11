package com.torlarex.domain.session;

/** The machine's backend session. */
public final class UserSession {

    /** The token of the last login, sent with every backend call. */
    public static volatile String DEVICE_TOKEN;

    private UserSession() {
    }
}
