/*
 * Carries everything the machine, the customer, the backend, the camera and the timers report to
 * the algorithm as one closed family of immutable events. These are the customer's start and
 * finish, scanner reads, article lookups and backend addresses, sensor readings for weight, metal,
 * photo-eyes and doors, camera results, and timer expiries. Each subclass only holds public final
 * fields set by its constructor.
 */
package com.torlarex.smartrecycling.events;

/** What the machine and the customer tell the algorithm. */
public abstract class InputEvent implements Event {

    /**
     * Private, so only the nested classes can extend InputEvent.
     */
    private InputEvent() {
    }

    /** The customer starts a deposit. */
    public static final class DepositStarted extends InputEvent {
    }

    /** The customer ends the deposit and chooses how to take it. */
    public static final class DepositFinished extends InputEvent {
        /**
         * VOUCHER or DONATION; a donation needs a backend, per PayoutKind.
         */
        public final PayoutKind kind;

        public DepositFinished(PayoutKind kind) {
            this.kind = kind;
        }
    }

    public static final class BarcodeScanned extends InputEvent {
        /**
         * Tells which scanner produced the read, as a free string; the same field exists on
         * DmCodeScanned.
         */
        public final String source;
        public final String barcode;

        public BarcodeScanned(String source, String barcode) {
            this.source = source;
            this.barcode = barcode;
        }
    }

    public static final class DmCodeScanned extends InputEvent {
        public final String source;
        public final String code;

        public DmCodeScanned(String source, String code) {
            this.source = source;
            this.code = code;
        }
    }

    /** The article found for the last requested barcode; bounds of 0 are missing. */
    public static final class BarcodeResolved extends InputEvent {
        public final boolean found;
        /**
         * Grams and millimetres come as int bounds; a bound of 0 means the article gives no limit
         * on that side.
         */
        public final int minWeightGrams;
        public final int maxWeightGrams;
        public final Material material;
        public final int minLengthMm;
        public final int maxLengthMm;
        public final int minHeightMm;
        public final int maxHeightMm;
        /**
         * The fee for one container of this article, as a double amount.
         */
        public final double depositFee;

        public BarcodeResolved(boolean found, int minWeightGrams, int maxWeightGrams, Material material) {
            // Leaves every size bound at 0 and the fee at 0.0. For example, new
            // BarcodeResolved(true, 20, 30, PLASTIC) carries weight bounds of 20 to 30 g and the
            // material PLASTIC, but no length or height limits.
            this(found, minWeightGrams, maxWeightGrams, material, 0, 0, 0, 0, 0.0);
        }

        public BarcodeResolved(boolean found, int minWeightGrams, int maxWeightGrams, Material material,
                               int minLengthMm, int maxLengthMm, int minHeightMm, int maxHeightMm,
                               double depositFee) {
            this.found = found;
            this.minWeightGrams = minWeightGrams;
            this.maxWeightGrams = maxWeightGrams;
            this.material = material;
            this.minLengthMm = minLengthMm;
            this.maxLengthMm = maxLengthMm;
            this.minHeightMm = minHeightMm;
            this.maxHeightMm = maxHeightMm;
            this.depositFee = depositFee;
        }
    }

    /** The backend addresses in use after the login; the third-party one may be null. */
    public static final class BackendEndpoints extends InputEvent {
        public final String standardUrl;
        /**
         * May be null, so read it only after a null check.
         */
        public final String thirdPartyUrl;

        public BackendEndpoints(String standardUrl, String thirdPartyUrl) {
            this.standardUrl = standardUrl;
            this.thirdPartyUrl = thirdPartyUrl;
        }
    }

    public static final class WeightStable extends InputEvent {
        /**
         * A single settled reading in whole grams, to compare against the article's weight bounds.
         */
        public final int grams;

        public WeightStable(int grams) {
            this.grams = grams;
        }
    }

    /** A metal sensor reading; null when the sensor gave none. */
    public static final class MetalMeasured extends InputEvent {
        /**
         * Boxed so that null can mean no reading; unboxing it without a check throws
         * NullPointerException.
         */
        public final Integer frequency;

        public MetalMeasured(Integer frequency) {
            this.frequency = frequency;
        }
    }

    /** The four photo-eyes along the belt; true when the beam is broken. */
    public static final class PhotoEyesChanged extends InputEvent {
        /**
         * The eyes appear in the same order as the parameters of VisionPort.reportPhotoEyes.
         */
        public final boolean eye1;
        public final boolean eye2;
        public final boolean eye3;
        public final boolean eye4;

        public PhotoEyesChanged(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
            this.eye1 = eye1;
            this.eye2 = eye2;
            this.eye3 = eye3;
            this.eye4 = eye4;
        }
    }

    public static final class DoorsChanged extends InputEvent {
        /**
         * Upper and lower doors report closed and locked separately, while the back door reports
         * only closed.
         */
        public final boolean upperClosed;
        public final boolean upperLocked;
        public final boolean lowerClosed;
        public final boolean lowerLocked;
        public final boolean backClosed;

        public DoorsChanged(boolean upperClosed, boolean upperLocked, boolean lowerClosed, boolean lowerLocked,
                            boolean backClosed) {
            this.upperClosed = upperClosed;
            this.upperLocked = upperLocked;
            this.lowerClosed = lowerClosed;
            this.lowerLocked = lowerLocked;
            this.backClosed = backClosed;
        }
    }

    public static final class VisionSized extends InputEvent {
        /**
         * Measured size in millimetres, on the same scale as BarcodeResolved's length and height
         * bounds.
         */
        public final int lengthMm;
        public final int heightMm;

        public VisionSized(int lengthMm, int heightMm) {
            this.lengthMm = lengthMm;
            this.heightMm = heightMm;
        }
    }

    public static final class VisionClassified extends InputEvent {
        /**
         * Tells whether the camera recognised the container; material holds the class it gave.
         */
        public final boolean recognized;
        public final Material material;

        public VisionClassified(boolean recognized, Material material) {
            this.recognized = recognized;
            this.material = material;
        }
    }

    /** Where the container's right edge is in the frame; for display only. */
    public static final class VisionProgress extends InputEvent {
        /**
         * A pixel coordinate in the camera frame, not millimetres.
         */
        public final int rightEdgePx;

        public VisionProgress(int rightEdgePx) {
            this.rightEdgePx = rightEdgePx;
        }
    }

    public static final class VisionScene extends InputEvent {
        /**
         * True while the camera sees any object, not just the container being measured.
         */
        public final boolean objectsInView;

        public VisionScene(boolean objectsInView) {
            this.objectsInView = objectsInView;
        }
    }

    /** The end of one fraud watch; kind is null for a clean verdict. */
    public static final class FraudVerdict extends InputEvent {
        /**
         * The kind of fraud seen; the class comment leaves it null for a clean verdict.
         */
        public enum Kind { HAND, SECOND_CONTAINER, MOVEMENT }

        public final boolean fraud;
        public final String reason;
        public final Kind kind;

        public FraudVerdict(boolean fraud, String reason) {
            // Sets kind to null, so a fraud verdict built this way carries only its reason.
            this(fraud, reason, null);
        }

        public FraudVerdict(boolean fraud, String reason, Kind kind) {
            this.fraud = fraud;
            this.reason = reason;
            this.kind = kind;
        }
    }

    /** A timeout started through the timer port has run out. */
    public static final class TimerExpired extends InputEvent {
        /**
         * The same name given to TimerPort.start; compare against it to tell apart several running
         * timeouts.
         */
        public final String name;

        public TimerExpired(String name) {
            this.name = name;
        }
    }
}
