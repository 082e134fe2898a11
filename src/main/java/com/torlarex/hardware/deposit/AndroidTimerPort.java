/*
 * Keeps at most one pending timer per name: starting a name again cancels the earlier timer. Each
 * expiry sends an InputEvent.TimerExpired to the sink from the main looper.
 */
package com.torlarex.hardware.deposit;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** The algorithm's timeouts on the main looper; each one that runs out goes to the sink. */
public final class AndroidTimerPort implements Ports.TimerPort {

    private final Consumer<Event> sink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new ConcurrentHashMap<>();

    public AndroidTimerPort(Consumer<Event> sink) {
        this.sink = sink;
    }

    @Override
    public void start(String name, long delayMillis) {
        // Drops any earlier runnable first, so the name maps to only the new one.
        cancel(name);
        Runnable expiry = new Runnable() {
            @Override
            public void run() {
                // The two-argument remove succeeds only while this runnable is still the one
                // registered, so a timer restarted or cancelled just before it ran sends nothing.
                if (pending.remove(name, this)) sink.accept(new InputEvent.TimerExpired(name));
            }
        };
        pending.put(name, expiry);
        handler.postDelayed(expiry, delayMillis);
    }

    @Override
    public void cancel(String name) {
        Runnable expiry = pending.remove(name);
        if (expiry != null) handler.removeCallbacks(expiry);
    }
}
