/*
 * Picks the entrance signal colour from bus events and sends it to the SignalLight only when it
 * changes. Event handlers update the readiness, deposit, busy and error flags. apply then computes
 * colour() and shows it, unless an init is running or that colour is already shown. A rejection
 * shows red for ERROR_HOLD_MILLIS through the Delay, and a generation counter stops an old timer
 * from clearing a newer error.
 */
package com.torlarex.smartrecycling.algorithm.signal;

import com.torlarex.smartrecycling.algorithm.AlgorithmLog;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.SignalColour;

/** Entrance signal policy: red not ready, blue working on this bottle, green ready. */
public final class EntranceLightPolicy implements EventBus.Listener {

    public interface SignalLight {
        void show(SignalColour colour);
    }

    public interface Delay {
        void after(long delayMillis, Runnable action);
    }

    /** How long the error colour shows after a container comes back. */
    public static final long ERROR_HOLD_MILLIS = 3_000;

    private final SignalLight light;
    private final Delay delay;

    private boolean ready;

    private boolean initRunning;

    private boolean depositRunning;

    private boolean busyWithContainer;

    private boolean showingError;
    /** Generation of the pending "stop showing the error" timer. */
    private int errorGeneration;

    /**
     * The last colour sent to the light; null makes the next apply send whatever colour it
     * computes.
     */
    private SignalColour shown;

    /**
     * This Delay never runs its action, so a rejection's red stays until DepositStarted,
     * ContainerAccepted or DepositEnded clears it.
     */
    public EntranceLightPolicy(EventBus bus, SignalLight light) {
        this(bus, light, (delayMillis, action) -> {
        });
    }

    public EntranceLightPolicy(EventBus bus, SignalLight light, Delay delay) {
        this.light = light;
        this.delay = delay;
        bus.subscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof HardwareEvent.InitStarted) {
            initRunning = true;
        } else if (event instanceof HardwareEvent.InitCompleted) {
            initRunning = false;
            // Clearing shown makes the light receive the current colour after init, even if it
            // matches the colour shown before.
            shown = null;
            apply();
        } else if (event instanceof HardwareEvent.ReadinessChanged) {
            ready = ((HardwareEvent.ReadinessChanged) event).ready;
            apply();
        } else if (event instanceof InputEvent.DepositStarted) {
            depositRunning = true;
            busyWithContainer = false;
            clearError();
            apply();
        } else if (event instanceof OutputEvent.ReadyForNextContainer) {
            busyWithContainer = false;
            apply();
        } else if (event instanceof OutputEvent.StateChanged) {
            OutputEvent.StateChanged s = (OutputEvent.StateChanged) event;
            // Any state other than WAIT_BARCODE or IDLE counts as busy, and apply runs only when
            // that flag flips.
            boolean idle = "WAIT_BARCODE".equals(s.to) || "IDLE".equals(s.to);
            if (busyWithContainer != !idle) {
                busyWithContainer = !idle;
                apply();
            }
        } else if (event instanceof OutputEvent.ContainerRejected) {
            showError();
        } else if (event instanceof OutputEvent.ContainerAccepted) {
            clearError();
            apply();
        } else if (event instanceof OutputEvent.DepositEnded) {
            depositRunning = false;
            busyWithContainer = false;
            clearError();
            apply();
        }
    }

    /**
     * The error outranks everything. Outside a deposit, readiness decides between red and green;
     * during one, blue means busy and green means waiting.
     */
    public SignalColour colour() {
        if (showingError) return SignalColour.RED;
        if (!depositRunning) return ready ? SignalColour.GREEN : SignalColour.RED;
        return busyWithContainer ? SignalColour.BLUE : SignalColour.GREEN;
    }

    private void showError() {
        showingError = true;
        // If two rejections come one after the other, the first timer holds generation 1 while the
        // counter is 2. That timer returns without acting, so the second rejection keeps its full
        // hold.
        final int gen = ++errorGeneration;
        apply();
        delay.after(ERROR_HOLD_MILLIS, () -> {
            if (gen != errorGeneration) return;
            showingError = false;
            apply();
        });
    }

    private void clearError() {
        showingError = false;
        // Bumping the generation disarms any pending timer, so it cannot turn the light back after
        // this point.
        errorGeneration++;
    }

    private void apply() {
        if (initRunning) return;
        SignalColour c = colour();
        if (c == shown) return;
        shown = c;
        AlgorithmLog.Holder.get().info("[EntranceLightPolicy.apply] entrance light " + c + " (" + why() + ")");
        light.show(c);
    }

    private String why() {
        if (showingError) return "a container came back";
        if (!depositRunning) return ready ? "ready" : "not ready";
        return busyWithContainer ? "working on the container" : "waiting for the next barcode";
    }
}
