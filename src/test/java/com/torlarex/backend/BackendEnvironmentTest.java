/*
 * Checks how BackendEnvironment builds URLs from two flags and four scheme-relative hosts: baseUrl
 * prefixes https: to the chosen host, and webSocketUrl prefixes wss: and appends websocket?.
 */
package com.torlarex.backend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackendEnvironmentTest {

    @Test
    public void eachFlagCombinationPicksItsHost() {
        // The flag pairs (true,true), (false,true), (true,false) and (false,false) pick the first,
        // second, third and fourth host in turn.
        assertEquals("https://td/", BackendEnvironment.baseUrl(true, true, "//td/", "//d/", "//t/", "//s/"));
        assertEquals("https://d/", BackendEnvironment.baseUrl(false, true, "//td/", "//d/", "//t/", "//s/"));
        assertEquals("https://t/", BackendEnvironment.baseUrl(true, false, "//td/", "//d/", "//t/", "//s/"));
        assertEquals("https://s/", BackendEnvironment.baseUrl(false, false, "//td/", "//d/", "//t/", "//s/"));

        assertEquals("wss://td/websocket?", BackendEnvironment.webSocketUrl(true, true, "//td/", "//d/", "//t/", "//a/"));
        assertEquals("wss://d/websocket?", BackendEnvironment.webSocketUrl(false, true, "//td/", "//d/", "//t/", "//a/"));
        assertEquals("wss://t/websocket?", BackendEnvironment.webSocketUrl(true, false, "//td/", "//d/", "//t/", "//a/"));
        // With both flags false the fourth argument is not used, and a fixed address comes back.
        assertEquals("wss://app.ws.cloud-backend.example?",
                BackendEnvironment.webSocketUrl(false, false, "//td/", "//d/", "//t/", "//a/"));
    }
}
