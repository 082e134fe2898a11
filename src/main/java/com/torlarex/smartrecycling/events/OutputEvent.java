/*
 * Carries the algorithm's decisions as one closed family of immutable events: article lookups,
 * deposit state transitions, the outcome of each container, door blocking, and the payout and end
 * of a deposit. Each subclass only holds public final fields set by its constructor.
 */
package com.torlarex.smartrecycling.events;

/** What the algorithm decides. */
public abstract class OutputEvent implements Event {

    /**
     * Private, so only the nested classes can extend OutputEvent.
     */
    private OutputEvent() {
    }

    public static final class BarcodeLookupRequested extends OutputEvent {
        public final String barcode;

        public BarcodeLookupRequested(String barcode) {
            this.barcode = barcode;
        }
    }

    /** A deposit state transition; the states are DepositState names. */
    public static final class StateChanged extends OutputEvent {
        /**
         * Strings rather than the enum; a move from scanning to lookup arrives as from
         * "WAIT_BARCODE" to "LOOKUP", so compare with DepositState.name().
         */
        public final String from;
        public final String to;

        public StateChanged(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    public static final class ReadyForNextContainer extends OutputEvent {
    }

    public static final class ContainerAccepted extends OutputEvent {
    }

    public static final class ContainerRejected extends OutputEvent {
        /**
         * The reason gives the category and detail gives free text about it.
         */
        public final RejectReason reason;
        public final String detail;

        public ContainerRejected(RejectReason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }
    }

    public static final class DoorBlocked extends OutputEvent {
        public final boolean blocked;
        /**
         * A duration in milliseconds that comes with the blocked flag.
         */
        public final long millisBlocked;

        public DoorBlocked(boolean blocked, long millisBlocked) {
            this.blocked = blocked;
            this.millisBlocked = millisBlocked;
        }
    }

    public static final class PayoutRequested extends OutputEvent {
        public final PayoutKind kind;
        /**
         * Per-material counts and amounts are kept apart: bottles go with bottleAmount and cans
         * with canAmount, with returned counted separately.
         */
        public final int bottles;
        public final int cans;
        public final int returned;
        public final double bottleAmount;
        public final double canAmount;

        public PayoutRequested(PayoutKind kind, int bottles, int cans, int returned, double bottleAmount,
                double canAmount) {
            this.kind = kind;
            this.bottles = bottles;
            this.cans = cans;
            this.returned = returned;
            this.bottleAmount = bottleAmount;
            this.canAmount = canAmount;
        }
    }

    public static final class DepositEnded extends OutputEvent {
        /**
         * Free text describing why the deposit ended.
         */
        public final String cause;

        public DepositEnded(String cause) {
            this.cause = cause;
        }
    }
}
