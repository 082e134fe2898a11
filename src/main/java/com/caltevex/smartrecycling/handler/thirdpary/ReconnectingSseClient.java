package com.caltevex.smartrecycling.handler.thirdpary;

import android.os.SystemClock;

import com.torlarex.data.log.DataLog;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

// Minimal SSE client with automatic reconnect. Works with or without device-token authentication.
//   - Without a token (public endpoints):  ReconnectingSseClient(url, listener)
//   - With a Device-Token:  ReconnectingSseClient(url, tokenSupplier, listener)
public class ReconnectingSseClient {

    /**
     * Callbacks run on OkHttp's worker threads or on the scheduler thread, never on the thread
     * that called connect().
     */
    public interface SseListener {
        void onOpen();

        void onEvent(String event, String data);

        void onError(Throwable t);

        void onClosed();

        void onReconnecting(long delayMs);
    }

    private final String url;
    private final Supplier<String> tokenSupplier;
    private final SseListener listener;

    private final OkHttpClient httpClient;
    /**
     * This one thread runs both the watchdog and the delayed reconnects. close() shuts it down,
     * which stops both for good.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private volatile boolean closed = false;
    private volatile boolean connected = false;
    /**
     * Every attempt waits the same fixed delay. There is no backoff.
     */
    private volatile long reconnectDelayMs = 1000L;
    private Call currentCall;

    // Zombie-stream watchdog. SSE connections can die WITHOUT delivering any error or
    // close (e.g. a half-open TCP connection). When that happens the blocking socket read
    // just never returns, so neither onFailure nor the end-of-stream branch ever fires and
    // the reconnect loop never runs. We track the timestamp of the last line received;
    // the watchdog cancels the call if no data has arrived within the heartbeat timeout,
    // which forces the read loop to throw and the reconnect runs.
    private volatile long lastDataAtMs = 0L;
    /**
     * Set this above the server's heartbeat interval. Checks run every 5 s, so a dead stream is
     * cancelled 15–20 s after its last line with the defaults.
     */
    private volatile long heartbeatTimeoutMs = 15_000L;
    private static final long WATCHDOG_INTERVAL_MS = 5_000L;

    public ReconnectingSseClient(String url, SseListener listener) {
        this(url, null, listener);
    }

    public ReconnectingSseClient(String url, Supplier<String> tokenSupplier, SseListener listener) {
        this.url = url;
        this.tokenSupplier = tokenSupplier;
        this.listener = listener;
        // A read timeout of 0 disables it, so a quiet stream is never timed out by OkHttp. Only
        // the watchdog notices silence.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        scheduler.scheduleAtFixedRate(this::checkHeartbeatWatchdog,
                WATCHDOG_INTERVAL_MS, WATCHDOG_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Sets the delay before each reconnect attempt. */
    public void setReconnectDelayMs(long ms) {
        this.reconnectDelayMs = ms;
    }

    /** Tune the zombie-stream watchdog. */
    public void setHeartbeatTimeoutMs(long ms) {
        this.heartbeatTimeoutMs = ms;
    }

    private void checkHeartbeatWatchdog() {
        try {
            if (closed || !connected) return; // nothing to watch — wait for the next onOpen
            long silence = SystemClock.elapsedRealtime() - lastDataAtMs;
            if (silence > heartbeatTimeoutMs) {
                DataLog.get().i("[ReconnectingSseClient.checkHeartbeatWatchdog] no SSE data for " + silence
                        + "ms (> " + heartbeatTimeoutMs + "ms) — cancelling zombie stream to force reconnect");
                // Clear the flag before cancelling so the next tick does not cancel the same call
                // again while the reconnect is pending.
                connected = false;
                Call c = currentCall;
                if (c != null) c.cancel();
                // The in-flight read then throws IOException inside the worker's read loop;
                // its exception handler calls scheduleReconnect().
            }
        } catch (Throwable ex) {
            DataLog.get().i("[ReconnectingSseClient.checkHeartbeatWatchdog] watchdog error: " + ex);
        }
    }

    public void connect() {
        closed = false;
        connectInternal();
    }

    private void connectInternal() {
        if (closed) return;

        Request.Builder rb = new Request.Builder()
                .url(url)
                .addHeader("Accept", "text/event-stream");

        // The token is fetched on every attempt, so a reconnect picks up a refreshed value. A null
        // or empty token sends no header.
        String token = tokenSupplier != null ? tokenSupplier.get() : null;
        if (token != null && !token.isEmpty()) {
            rb.addHeader("App-Device-Token", token);
        }

        Request request = rb.build();
        currentCall = httpClient.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This also fires after close() cancels the call. It stays silent then because
                // closed is already set.
                connected = false;
                if (!closed) {
                    listener.onError(e);
                    listener.onClosed();
                    scheduleReconnect();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status is retried after the same delay as a network failure.
                if (!response.isSuccessful()) {
                    connected = false;
                    listener.onError(new IOException("Unexpected code " + response.code()));
                    listener.onClosed();
                    response.close();
                    scheduleReconnect();
                    return;
                }

                connected = true;
                // Seed the watchdog so a connection that opens but never delivers any bytes
                // is itself reaped after one full heartbeat timeout.
                lastDataAtMs = SystemClock.elapsedRealtime();
                listener.onOpen();
                try {
                    BufferedSource source = response.body().source();
                    String line;
                    StringBuilder dataBuf = new StringBuilder();
                    String eventType = null;
                    while (!source.exhausted() && !closed) {
                        line = source.readUtf8Line();
                        if (line == null) break;
                        // Any line we read — data, heartbeat comment, or even an empty separator —
                        // proves the connection is alive. Bump the watchdog clock so that an
                        // active heartbeat stream keeps the connection fresh and we never reap
                        // a healthy idle session.
                        lastDataAtMs = SystemClock.elapsedRealtime();
                        // A blank line dispatches the event. A blank line with nothing buffered
                        // keeps any pending event type for the next event.
                        if (line.isEmpty()) {
                            if (dataBuf.length() > 0) {
                                String data = dataBuf.toString();
                                listener.onEvent(eventType, data);
                                dataBuf.setLength(0);
                                eventType = null;
                            }
                        } else if (line.startsWith("event:")) {
                            // trim() strips all surrounding whitespace, not just one space.
                            // Comment, id: and retry: lines are ignored.
                            eventType = line.substring("event:".length()).trim();
                        } else if (line.startsWith("data:")) {
                            // Multi-line data is joined with "\n": "data: a" then "data: b" gives
                            // "a\nb".
                            if (dataBuf.length() > 0) dataBuf.append("\n");
                            dataBuf.append(line.substring("data:".length()).trim());
                        }
                    }
                } catch (IOException e) {
                    // Once closed, errors caused by the cancel are not reported, but onClosed
                    // still fires below.
                    if (!closed) {
                        listener.onError(e);
                    }
                } finally {
                    // An event still buffered without its closing blank line is dropped here.
                    connected = false;
                    listener.onClosed();
                    response.close();
                    if (!closed) {
                        scheduleReconnect();
                    }
                }
            }
        });
    }

    private void scheduleReconnect() {
        if (closed) return;
        // Read once so the delay reported to the listener is the one actually scheduled.
        long delay = reconnectDelayMs;
        listener.onReconnecting(delay);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (!closed) connectInternal();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Terminal. The scheduler cannot be restarted afterwards.
     */
    public void close() {
        closed = true;
        connected = false;
        if (currentCall != null) {
            currentCall.cancel();
        }
        scheduler.shutdownNow();
    }

    public boolean isConnected() {
        return connected;
    }
}
