/*
 * Runs ReconnectingSseClient against a hand-written HTTP server on a loopback socket, one accepted
 * connection per client attempt. Listener callbacks from the client's threads are recorded as
 * strings in a blocking queue, and each test reads them in order with a 10-second poll, so events
 * must be asserted in the sequence the client emits them. The server socket has a 10-second accept
 * timeout, so a client that never connects fails the test instead of hanging it.
 */
package com.caltevex.smartrecycling.handler.thirdpary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the client against an SSE endpoint on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectingSseClientTest {

    private final ServerSocket server;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private ReconnectingSseClient client;

    public ReconnectingSseClientTest() throws Exception {
        // Port 0 lets the system pick a free port; up to 5 pending connections are queued.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10_000);
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) client.close();
        server.close();
    }

    /** Accepts the next connection, answers as an event stream and returns the header lines. */
    private Socket accept(StringBuilder headers) throws Exception {
        Socket s = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        // Reads request lines up to the blank line that ends the HTTP headers, keeping them for
        // the header assertions.
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) headers.append(line).append('\n');
        // Sends response headers only; the socket stays open so the test can push event text
        // later.
        send(s, "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n\r\n");
        return s;
    }

    private static void send(Socket s, String text) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void start(String token) {
        client = new ReconnectingSseClient("http://127.0.0.1:" + server.getLocalPort() + "/events",
                () -> token, new ReconnectingSseClient.SseListener() {
            @Override public void onOpen() { seen.add("open"); }
            @Override public void onEvent(String event, String data) { seen.add(event + "=" + data); }
            @Override public void onError(Throwable t) { seen.add("error"); }
            @Override public void onClosed() { seen.add("closed"); }
            @Override public void onReconnecting(long delayMs) { seen.add("reconnecting " + delayMs); }
        });
        // This 100 ms delay is what the listener later reports as "reconnecting 100".
        client.setReconnectDelayMs(100);
        client.connect();
    }

    private String next() throws InterruptedException {
        // Returns null if nothing arrives within 10 s, which then fails the equality check.
        return seen.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void deliversEventsReconnectsAfterADropAndStopsOnClose() throws Exception {
        start("tok-1");
        StringBuilder headers = new StringBuilder();
        Socket first = accept(headers);
        assertTrue(headers.toString().contains("App-Device-Token: tok-1"));
        assertEquals("open", next());
        // The colon line is a comment the client skips; the two data lines are joined with a
        // newline, and the second event, having no event line, is reported with a null name.
        send(first, ": heartbeat\nevent: command\ndata: {\"a\":1,\ndata: \"b\":2}\n\ndata: plain\n\n");
        assertEquals("command={\"a\":1,\n\"b\":2}", next());
        assertEquals("null=plain", next());

        // Closing from the server side ends the stream, which the client reports as closed and
        // follows with a scheduled reconnect.
        first.close();
        assertEquals("closed", next());
        assertEquals("reconnecting 100", next());
        Socket second = accept(new StringBuilder());
        assertEquals("open", next());
        assertTrue(client.isConnected());

        client.close();
        assertFalse(client.isConnected());
        second.close();
        // A shorter wait: any connection within 1 s after close means the client tried again.
        server.setSoTimeout(1_000);
        try (Socket third = server.accept()) {
            throw new AssertionError("reconnected after close: " + third);
        } catch (java.net.SocketTimeoutException expected) {
            // no further attempt
        }
        assertEquals("closed", next());
        // Nothing more, such as a further reconnect notice, may arrive after the final closed.
        assertNull(seen.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void watchdogCancelsASilentStreamAndReconnects() throws Exception {
        // With a null token the request must carry no App-Device-Token header.
        start(null);
        client.setHeartbeatTimeoutMs(15_000);
        StringBuilder headers = new StringBuilder();
        Socket silent = accept(headers);
        assertFalse(headers.toString().contains("App-Device-Token"));
        assertEquals("open", next());

        // Moves Robolectric's system clock 20 s forward, past the 15 s heartbeat timeout, while
        // the server sends nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // Accept blocks until the client reconnects, so the new connection is awaited before the
        // queued error, closed, reconnecting and open events are checked.
        Socket again = accept(new StringBuilder());
        assertNotNull(again);
        assertEquals("error", next());
        assertEquals("closed", next());
        assertEquals("reconnecting 100", next());
        assertEquals("open", next());
        silent.close();
        again.close();
    }
}
