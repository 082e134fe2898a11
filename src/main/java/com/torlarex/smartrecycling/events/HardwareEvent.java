/*
 * Defines the events of the hardware check and what follows it: a request and start signal, one
 * report per parameter read, the overall result, and updates on startup faults, keepalive and
 * readiness. Each subclass is an immutable carrier whose public final fields are set only by its
 * constructor.
 */
package com.torlarex.smartrecycling.events;

import java.util.List;

/** The hardware check, the keepalive and readiness. */
public abstract class HardwareEvent implements Event {

    /**
     * Private, so only the nested classes can extend HardwareEvent and the set of hardware events
     * stays closed.
     */
    private HardwareEvent() {
    }

    /** Asks the algorithm to run the hardware check. */
    public static final class InitRequested extends HardwareEvent {
    }

    public static final class InitStarted extends HardwareEvent {
    }

    /** The answer to one {@code HardwarePort.read}. */
    public static final class ParameterReported extends HardwareEvent {
        public final String parameterId;
        /**
         * False when the parameter failed; CompositeHardwarePort sends false with the detail "no
         * adapter registered" for an id it cannot route.
         */
        public final boolean ok;
        public final String detail;

        public ParameterReported(String parameterId, boolean ok, String detail) {
            this.parameterId = parameterId;
            this.ok = ok;
            this.detail = detail;
        }
    }

    public static final class InitCompleted extends HardwareEvent {
        public final boolean ready;
        /**
         * The parameters that failed the check, given as HardwareParameter objects so the label
         * and critical flag travel with each failure.
         */
        public final List<HardwareParameter> failed;

        public InitCompleted(boolean ready, List<HardwareParameter> failed) {
            this.ready = ready;
            this.failed = failed;
        }
    }

    /** The parameters that failed the check, and those of them being read again. */
    public static final class StartupFaultsChanged extends HardwareEvent {
        public final List<HardwareParameter> outstanding;
        /**
         * A subset of outstanding, per the class comment, so a parameter can appear in both lists.
         */
        public final List<HardwareParameter> rechecking;

        public StartupFaultsChanged(List<HardwareParameter> outstanding, List<HardwareParameter> rechecking) {
            this.outstanding = outstanding;
            this.rechecking = rechecking;
        }
    }

    public static final class KeepaliveChanged extends HardwareEvent {
        /**
         * Stays paired with criticalSilent, which names the boards behind a false value.
         */
        public final boolean criticalAlive;
        /** The labels of the silent critical boards, comma-separated. */
        public final String criticalSilent;
        public final List<ReadinessItem> items;

        public KeepaliveChanged(boolean criticalAlive, String criticalSilent, List<ReadinessItem> items) {
            this.criticalAlive = criticalAlive;
            this.criticalSilent = criticalSilent;
            this.items = items;
        }
    }

    public static final class ReadinessChanged extends HardwareEvent {
        public final boolean ready;
        /**
         * Counts out of total, for example 12 of 14, while ready carries the overall verdict.
         */
        public final int readyCount;
        public final int total;
        public final List<ReadinessItem> items;

        public ReadinessChanged(boolean ready, int readyCount, int total, List<ReadinessItem> items) {
            this.ready = ready;
            this.readyCount = readyCount;
            this.total = total;
            this.items = items;
        }
    }
}
