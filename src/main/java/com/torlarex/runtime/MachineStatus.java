package com.torlarex.runtime;

import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.HardwareParameter;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.ReadinessItem;

import eu.smartrecycling.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A live view of the machine's status, built from the engine's typed events.
 *
 * <p>It only records what the events publish — it is a <i>view</i> of the state, never a
 * second source of truth.</p>
 *
 * <p>The events do not describe themselves, so the mapping — <em>what the operator should
 * conclude</em> — lives here, in one place.</p>
 */
public final class MachineStatus implements EventBus.Listener {

    private final String appVersion;
    private volatile boolean initFinished;
    private volatile boolean initReady;
    /**
     * Lists start empty and are only ever swapped whole by onEvent, so lines() can iterate them
     * before any event arrives.
     */
    private volatile List<HardwareParameter> initFailed = Collections.emptyList();
    private volatile boolean ready;
    private volatile int readyCount;
    private volatile int readyTotal;
    private volatile List<ReadinessItem> readiness = Collections.emptyList();
    /**
     * Starts true, so until the first keepalive event the boards row reads as all critical boards
     * answering.
     */
    private volatile boolean keepaliveCritical = true;
    private volatile List<ReadinessItem> keepalive = Collections.emptyList();
    private volatile boolean doorBlocked;
    private volatile long doorBlockedMillis;
    private volatile int accepted;
    private volatile int returned;
    private volatile String lastTransaction = "none yet";

    MachineStatus(final String appVersion) {
        this.appVersion = appVersion;
    }

    /** The version the machine is running — answers "what software is on this box". */
    public String appVersion() {
        return appVersion;
    }

    /**
     * Each event type overwrites only its own fields, and any other event type is ignored.
     */
    @Override
    public void onEvent(final Event event) {
        if (event instanceof HardwareEvent.InitCompleted) {
            final HardwareEvent.InitCompleted e = (HardwareEvent.InitCompleted) event;
            initFinished = true;
            initReady = e.ready;
            initFailed = e.failed;
        } else if (event instanceof HardwareEvent.ReadinessChanged) {
            final HardwareEvent.ReadinessChanged e = (HardwareEvent.ReadinessChanged) event;
            ready = e.ready;
            readyCount = e.readyCount;
            readyTotal = e.total;
            readiness = e.items;
        } else if (event instanceof HardwareEvent.KeepaliveChanged) {
            final HardwareEvent.KeepaliveChanged e = (HardwareEvent.KeepaliveChanged) event;
            keepaliveCritical = e.criticalAlive;
            keepalive = e.items;
        } else if (event instanceof OutputEvent.DoorBlocked) {
            final OutputEvent.DoorBlocked e = (OutputEvent.DoorBlocked) event;
            doorBlocked = e.blocked;
            doorBlockedMillis = e.millisBlocked;
            RvmLogger.w("[MachineStatus.onEvent] " + (e.blocked
                    ? "the doorway is blocked — the machine cannot take containers until it is cleared"
                    : "the doorway is clear again after " + e.millisBlocked + " ms"));
        } else if (event instanceof OutputEvent.ContainerAccepted) {
            accepted++;
        } else if (event instanceof OutputEvent.ContainerRejected) {
            returned++;
        } else if (event instanceof OutputEvent.DepositEnded) {
            // The text changes only when a deposit ends, not on each accepted or rejected
            // container.
            lastTransaction = accepted + " accepted, " + returned + " returned";
            accepted = 0;
            returned = 0;
        }
    }

    /** True when the machine would take a container right now. */
    public boolean isReady() {
        return ready;
    }

    /** True while the doorway is blocked. */
    public boolean isDoorBlocked() {
        return doorBlocked;
    }

    /** One line that answers "is it ready" without anything else. */
    public String summary() {
        // Order matters: start-up beats a blocked doorway, and a blocked doorway beats the
        // readiness flag, so a blocked door reads NOT ready even when ready is true.
        if (!initFinished) {
            return "starting up…";
        }
        if (doorBlocked) {
            return "NOT ready — something is stuck in the doorway";
        }
        return ready
                ? "ready — " + readyCount + "/" + readyTotal
                : "NOT ready — " + readyCount + "/" + readyTotal;
    }

    /**
     * The whole picture as lines an operator can read: software, hardware check, readiness,
     * boards, the doorway when blocked, every readiness item and the last transaction.
     */
    public List<Line> lines() {
        final List<Line> out = new ArrayList<>();
        out.add(new Line("Software", true, appVersion));
        // failedNames() is reached only when the failed list is non-empty, so its "none" branch
        // does not show up here.
        out.add(new Line("Hardware check", initReady,
                !initFinished ? "still running" : initFailed.isEmpty() ? "all parameters passed"
                        : failedNames()));
        out.add(new Line("Ready for a transaction", ready, readyCount + "/" + readyTotal));
        // When the critical flag is false but no item is marked not ready, silentNames() falls
        // back to "one is silent".
        out.add(new Line("Boards answering", keepaliveCritical,
                keepaliveCritical ? "all critical boards" : silentNames()));
        // Only the blocked state gets a row, and it shows the duration carried by the blocking
        // event.
        if (doorBlocked) {
            out.add(new Line("Doorway", false,
                    "blocked for " + doorBlockedMillis + " ms — take the container out of the flap"));
        }
        for (final ReadinessItem item : readiness) {
            out.add(new Line(item.label, item.ready, item.detail));
        }
        out.add(new Line("Last transaction", true, lastTransaction));
        return out;
    }

    private String failedNames() {
        final StringBuilder sb = new StringBuilder();
        for (final HardwareParameter p : initFailed) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(p.label);
        }
        return sb.length() == 0 ? "none" : sb + " failed";
    }

    private String silentNames() {
        final StringBuilder sb = new StringBuilder();
        for (final ReadinessItem k : keepalive) {
            if (!k.ready) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(k.label);
            }
        }
        // With k2 and k5 not ready, this gives "silent: k2, k5".
        return sb.length() == 0 ? "one is silent" : "silent: " + sb;
    }

    /** The summary followed by every line, one per row. */
    public String asText() {
        // The summary comes first, then the rows, each ending with a newline.
        final StringBuilder sb = new StringBuilder(summary()).append('\n');
        for (final Line line : lines()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** Hands the text report to the given consumer. */
    public void report(final Consumer<String> screen) {
        screen.accept(asText());
    }

    /** One row of the status view. */
    public static final class Line {
        /** What is being reported, e.g. {@code "Hardware check"}. */
        public final String label;
        /** True when this row is fine. */
        public final boolean good;
        /** The specifics, e.g. {@code "blocked for 9250 ms"} or the offending device. */
        public final String detail;

        Line(final String label, final boolean good, final String detail) {
            this.label = label;
            this.good = good;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // Both prefixes are five characters wide, so labels line up, and a null detail drops
            // the separator.
            return (good ? "OK   " : "FAIL ") + label + (detail == null ? "" : " — " + detail);
        }
    }
}
