/*
 * Answers the hardware check's "network" and "server" parameters, and each read ends in a
 * ParameterReported event to the sink. The network check runs on the caller's thread against the
 * active connection. The server check starts its own thread, takes the backend URL from the
 * supplier at that moment and makes one HTTP request. Any other parameter is reported as failed at
 * once.
 */
package com.torlarex.data.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The network and the backend in the hardware check: a connection, and a server that answers. */
public final class NetworkInitAdapter implements HardwarePort {

    /**
     * Bounds both the connect phase and the read phase of the server request, so a silent server
     * still produces a report.
     */
    static final int TIMEOUT_MILLIS = 5_000;

    private final Context context;
    private final Supplier<String> backendUrl;
    private final Consumer<Event> sink;

    public NetworkInitAdapter(Context context, Supplier<String> backendUrl, Consumer<Event> sink) {
        this.context = context;
        this.backendUrl = backendUrl;
        this.sink = sink;
    }

    @Override
    public void read(String parameterId) {
        if ("network".equals(parameterId)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            boolean up = active != null && active.isConnected();
            // getTypeName is only reached when up is true, so active is non-null there.
            report(parameterId, up, up ? "connected (" + active.getTypeName() + ")" : "no network connection");
        } else if ("server".equals(parameterId)) {
            // Gets a new thread per read because the HTTP request blocks; two quick reads start
            // two checks and give two reports.
            new Thread(this::checkServer, "server-check").start();
        } else {
            report(parameterId, false, "not verified — the network adapter does not own this parameter");
        }
    }

    /** Any HTTP answer from the backend counts as reachable. */
    private void checkServer() {
        // Read at check time, so an address set after construction is the one used.
        String url = backendUrl.get();
        if (url == null || url.trim().isEmpty()) {
            report("server", false, "no backend address configured");
            return;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            int code = c.getResponseCode();
            c.disconnect();
            report("server", true, url + " answers (HTTP " + code + ")");
        } catch (Exception e) {
            report("server", false, url + " not reachable: " + e.getMessage());
        }
    }

    private void report(String parameterId, boolean ok, String detail) {
        sink.accept(new HardwareEvent.ParameterReported(parameterId, ok, detail));
    }
}
