package com.torlarex.backend;

/**
 * Resolves the backend and push-channel hosts from the test and domestic flags.
 */
public final class BackendEnvironment {

    public static final String PROTOCOL_HEADER = "https:";

    private BackendEnvironment() {
    }

    /**
     * The login/business host for this combination.
     */
    public static String baseUrl(boolean isTest, boolean isDomestic,
                                 String ipTestDomestic, String ipDomestic,
                                 String ipTest, String ipStandard) {
        // Domestic chooses between the two domestic hosts, otherwise between test and standard;
        // isTest picks within each pair.
        String host;
        if (isDomestic) {
            host = isTest ? ipTestDomestic : ipDomestic;
        } else {
            host = isTest ? ipTest : ipStandard;
        }
        return PROTOCOL_HEADER + host;
    }

    /**
     * The push-channel endpoint for this combination; the non-test, non-domestic
     * case uses a fixed endpoint.
     */
    public static String webSocketUrl(boolean isTest, boolean isDomestic,
                                      String wsTestDomestic, String wsDomestic,
                                      String wsTest, String wsApp) {
        // This combination alone returns a fixed endpoint.
        if (!isDomestic && !isTest) {
            return "wss://app.ws.cloud-backend.example?";
        }
        String host;
        if (isDomestic) {
            host = isTest ? wsTestDomestic : wsDomestic;
        } else {
            host = wsTest;
        }
        return "wss:" + host + "websocket?";
    }
}
