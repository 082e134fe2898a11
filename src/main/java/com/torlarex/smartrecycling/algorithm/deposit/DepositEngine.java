/*
 * A deposit opens on DepositStarted, which turns on the scanners and detection, and then waits for
 * a barcode. Each barcode takes a new container number and asks for a lookup. For a known article,
 * one timer is armed for each awaited reading: weight, size, vision and metal. judge runs once
 * every reading has arrived or timed out and rejects on the first rule that fails. Otherwise it
 * waits for a fraud verdict if a watch was started, then sorts the container or gives it back.
 * Timer names carry the container number, so expiries left from an earlier container match
 * nothing. A finish asked for during judging is held until the container is settled. The doorway
 * photo-eye is watched in every state.
 */
package com.torlarex.smartrecycling.algorithm.deposit;

import android.os.SystemClock;

import com.torlarex.smartrecycling.algorithm.AlgorithmLog;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.algorithm.port.VisionPort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;
import com.torlarex.smartrecycling.events.RejectReason;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The deposit state machine: each container is scanned, looked up, measured, checked for fraud
 * and then sorted or given back; the end of the deposit asks for the payout. It is driven from
 * one thread at a time and posts its decisions to {@code out}.
 */
public final class DepositEngine {

    /**
     * Reading names. With the container number appended they become timer names, for example
     * "weight#3".
     */
    private static final String WEIGHT = "weight";
    private static final String SIZE = "size";
    private static final String VISION = "vision";
    private static final String METAL = "metal";
    private static final String FRAUD = "fraud";
    private static final String DOORWAY = "doorway";

    private final Ports ports;
    private final VisionPort vision;
    private final DepositConfig config;
    private final HardwarePort hardware;
    private final Consumer<Event> out;
    private final DepositContext ctx = new DepositContext();

    /**
     * volatile so that state() can be read from other threads while the handling thread changes
     * it.
     */
    private volatile DepositState state = DepositState.IDLE;
    private int bottles;
    private int cans;
    private int returned;
    private double bottleAmount;
    private double canAmount;
    /** Set when the customer ends the deposit while a container is still being judged. */
    private PayoutKind endRequested;

    /** Numbers the containers, so a timeout of an earlier one is told apart. */
    private int container;
    /** The readings still awaited for this container. */
    private final Set<String> awaiting = new LinkedHashSet<>();
    /** A fraud watch was started for this container, is still open, has given its verdict. */
    private boolean tracking;
    private boolean watchOpen;
    private boolean verdictSeen;
    /** Clean verdicts still due from watches that were ended without waiting for them. */
    private int staleVerdicts;

    private String lastCode;
    private String lastSource;
    private long lastCodeAt;

    /**
     * -1 means the doorway eye is not broken; otherwise it holds the uptime at which it broke.
     */
    private long doorwayBlockedSince = -1;
    private boolean doorwayReported;

    public DepositEngine(Ports ports, DepositConfig config, HardwarePort hardware, Consumer<Event> out) {
        this.ports = ports;
        this.vision = ports.vision();
        this.config = config;
        this.hardware = hardware;
        this.out = out;
    }

    public DepositState state() {
        return state;
    }

    public void handle(Event e) {
        if (e instanceof InputEvent.DepositStarted) {
            start();
        } else if (e instanceof InputEvent.DepositFinished) {
            finish(((InputEvent.DepositFinished) e).kind);
        } else if (e instanceof InputEvent.BarcodeScanned) {
            InputEvent.BarcodeScanned b = (InputEvent.BarcodeScanned) e;
            onBarcode(b.source, b.barcode);
        } else if (e instanceof InputEvent.DmCodeScanned) {
            // A data-matrix code is kept only while a container is being looked up or measured.
            if (state == DepositState.LOOKUP || state == DepositState.MEASURE) {
                ctx.dmCode = ((InputEvent.DmCodeScanned) e).code;
            }
        } else if (e instanceof InputEvent.BarcodeResolved) {
            if (state == DepositState.LOOKUP) onResolved((InputEvent.BarcodeResolved) e);
        } else if (e instanceof InputEvent.PhotoEyesChanged) {
            onEyes((InputEvent.PhotoEyesChanged) e);
        } else if (e instanceof InputEvent.FraudVerdict) {
            onVerdict((InputEvent.FraudVerdict) e);
        } else if (e instanceof InputEvent.TimerExpired) {
            onTimeout(((InputEvent.TimerExpired) e).name);
        } else if (e instanceof InputEvent.VisionProgress) {
            if (state != DepositState.IDLE) ctx.visionRightEdgePx = ((InputEvent.VisionProgress) e).rightEdgePx;
        } else if (state == DepositState.MEASURE) {
            onReading(e);
        }
    }

    private void start() {
        if (state != DepositState.IDLE) {
            log("a deposit is already running");
            return;
        }
        bottles = 0;
        cans = 0;
        returned = 0;
        bottleAmount = 0;
        canAmount = 0;
        endRequested = null;
        hardware.setBarcodeScannersEnabled(true);
        vision.setDetectionActive(true);
        enter(DepositState.WAIT_BARCODE);
    }

    private void onBarcode(String source, String code) {
        long now = SystemClock.uptimeMillis();
        // The other scanner reading the same code right after is the same container.
        boolean duplicate = code.equals(lastCode) && !source.equals(lastSource)
                && now - lastCodeAt < config.barcodeDuplicateWindowMillis;
        // The record is updated even for a scan that is then ignored, so the window runs from the
        // latest read. Example: with a 300 ms window, scanner A reads X at 0 ms and scanner B
        // reads X at 100 ms, so B's read is a duplicate. The same scanner reading the same code
        // again is not a duplicate.
        lastCode = code;
        lastSource = source;
        lastCodeAt = now;
        // Scans outside WAIT_BARCODE are ignored, though they still updated the record above.
        if (state != DepositState.WAIT_BARCODE || duplicate) return;
        ctx.reset();
        ctx.barcode = code;
        // The new number keeps the timers armed below apart from any left over from the previous
        // container.
        container++;
        enter(DepositState.LOOKUP);
        out.accept(new OutputEvent.BarcodeLookupRequested(code));
    }

    private void onResolved(InputEvent.BarcodeResolved r) {
        ctx.barcodeKnown = r.found;
        ctx.minWeightGrams = r.minWeightGrams;
        ctx.maxWeightGrams = r.maxWeightGrams;
        ctx.expectedMaterial = r.material;
        ctx.minLengthMm = r.minLengthMm;
        ctx.maxLengthMm = r.maxLengthMm;
        ctx.minHeightMm = r.minHeightMm;
        ctx.maxHeightMm = r.maxHeightMm;
        ctx.depositFee = r.depositFee;
        // An unknown barcode is given back without measuring. No reading timers were armed yet, so
        // nextContainer has none to cancel.
        if (!r.found) {
            reject(RejectReason.UNKNOWN_BARCODE, "barcode " + ctx.barcode + " is not in the article list");
            return;
        }
        hardware.setInspectionLight(true);
        vision.startSizeMeasurement();
        vision.startClassification();
        awaiting.add(WEIGHT);
        awaiting.add(SIZE);
        awaiting.add(VISION);
        awaiting.add(METAL);
        // Each reading has its own timeout. Whichever comes first, the arrival or the expiry,
        // removes the reading from awaiting.
        ports.timer().start(timer(WEIGHT), config.weightTimeoutMillis);
        ports.timer().start(timer(SIZE), config.sizeTimeoutMillis);
        ports.timer().start(timer(VISION), config.visionTimeoutMillis);
        ports.timer().start(timer(METAL), config.metalTimeoutMillis);
        enter(DepositState.MEASURE);
    }

    private void onReading(Event e) {
        if (e instanceof InputEvent.WeightStable) {
            ctx.weightGrams = ((InputEvent.WeightStable) e).grams;
            arrived(WEIGHT);
        } else if (e instanceof InputEvent.VisionSized) {
            InputEvent.VisionSized s = (InputEvent.VisionSized) e;
            ctx.measuredLengthMm = s.lengthMm;
            ctx.measuredHeightMm = s.heightMm;
            // Once sized, the container is watched for fraud until it is judged.
            if (!tracking) {
                tracking = true;
                watchOpen = true;
                vision.startFraudTracking();
            }
            arrived(SIZE);
        } else if (e instanceof InputEvent.VisionClassified) {
            InputEvent.VisionClassified c = (InputEvent.VisionClassified) e;
            ctx.visionSawContainer = c.recognized;
            ctx.visionMaterial = c.material;
            arrived(VISION);
        } else if (e instanceof InputEvent.MetalMeasured) {
            ctx.metalFrequency = ((InputEvent.MetalMeasured) e).frequency;
            arrived(METAL);
        }
    }

    private void arrived(String reading) {
        // A reading that is not awaited is ignored here, whether it already arrived, timed out or
        // is a repeat, so judge cannot run twice. The ctx value was still overwritten by the
        // caller.
        if (!awaiting.remove(reading)) return;
        ports.timer().cancel(timer(reading));
        if (awaiting.isEmpty()) judge();
    }

    private void onTimeout(String name) {
        if (name.equals(DOORWAY)) {
            // A blockage is reported only once. The DOORWAY timer carries no container number, so
            // it runs across containers and outside a deposit.
            if (doorwayBlockedSince >= 0 && !doorwayReported) {
                doorwayReported = true;
                out.accept(new OutputEvent.DoorBlocked(true, SystemClock.uptimeMillis() - doorwayBlockedSince));
            }
            return;
        }
        // A watch that gives no verdict does not hold the container: after the verdict timeout the
        // container is accepted.
        if (state == DepositState.FRAUD_CHECK && name.equals(timer(FRAUD))) {
            log("no fraud verdict in time — taking the container as clean");
            accept();
            return;
        }
        // Reading timeouts count only while measuring; expiries that arrive in other states are
        // dropped.
        if (state != DepositState.MEASURE) return;
        // awaiting keeps insertion order, so readings are matched in a stable order. The removal
        // below is followed by return, so iteration does not go on over the changed set.
        for (String reading : awaiting) {
            if (name.equals(timer(reading))) {
                log("no " + reading + " reading in time");
                awaiting.remove(reading);
                if (awaiting.isEmpty()) judge();
                return;
            }
        }
    }

    /** All readings are in or timed out: apply the rules, then wait for the fraud verdict. */
    private void judge() {
        // Rules run in a fixed order and the first failure gives the reason: recognition, weight
        // present, weight range, length, height, material, then fraud. A vision reading that timed
        // out leaves visionSawContainer unset, and the container is rejected.
        if (!Boolean.TRUE.equals(ctx.visionSawContainer)) {
            reject(RejectReason.NOT_RECOGNISED, "the camera did not recognise a container");
            return;
        }
        if (ctx.weightGrams == null) {
            reject(RejectReason.WEIGHT, "no stable weight");
            return;
        }
        // The weight bounds are inclusive and get no tolerance. With bounds of 20 to 30 g, 30 g
        // passes and 31 g is rejected.
        if (ctx.weightGrams < ctx.minWeightGrams || ctx.weightGrams > ctx.maxWeightGrams) {
            reject(RejectReason.WEIGHT, ctx.weightGrams + " g is outside " + ctx.minWeightGrams + "-"
                    + ctx.maxWeightGrams + " g");
            return;
        }
        String size = sizeFault("length", ctx.measuredLengthMm, ctx.minLengthMm, ctx.maxLengthMm);
        if (size == null) size = sizeFault("height", ctx.measuredHeightMm, ctx.minHeightMm, ctx.maxHeightMm);
        if (size != null) {
            reject(RejectReason.SIZE, size);
            return;
        }
        Material seen = ctx.observedMaterial(config);
        // When the expected material is UNKNOWN, the material check is skipped.
        if (ctx.expectedMaterial != Material.UNKNOWN && seen != ctx.expectedMaterial) {
            reject(RejectReason.MATERIAL, "expected " + ctx.expectedMaterial + ", found " + seen);
            return;
        }
        // If a watch is still open, it is stopped here and the engine waits for its verdict. If a
        // verdict already came, it was clean, because a fraud verdict would have rejected the
        // container, so the container is accepted at once.
        if (tracking && !verdictSeen) {
            watchOpen = false;
            vision.stopFraudTracking();
            ports.timer().start(timer(FRAUD), config.fraudVerdictTimeoutMillis);
            enter(DepositState.FRAUD_CHECK);
            return;
        }
        accept();
    }

    /** A bound of 0 is missing and not checked; the others allow the size tolerance. */
    private String sizeFault(String what, Integer measured, int min, int max) {
        // Example with min 100, max 200 and tolerance 5: 96 passes, 94 fails, 205 passes and 206
        // fails. A single zero bound leaves only the other bound checked.
        if (min <= 0 && max <= 0) return null;
        if (measured == null) return "no " + what + " measured";
        int tolerance = config.sizeToleranceMm;
        if ((min > 0 && measured < min - tolerance) || (max > 0 && measured > max + tolerance)) {
            return what + " " + measured + " mm is outside " + min + "-" + max + " mm";
        }
        return null;
    }

    private void onVerdict(InputEvent.FraudVerdict v) {
        // Verdicts owed by the watches of earlier containers are used up first, before any verdict
        // is credited to this container.
        if (staleVerdicts > 0) {
            staleVerdicts--;
            return;
        }
        // Only the first verdict of the current watch counts.
        if (!tracking || verdictSeen) return;
        verdictSeen = true;
        // A fraud verdict rejects the container even in the middle of measuring. A clean verdict
        // that arrives during MEASURE is only recorded, and judge then accepts without waiting.
        if (v.fraud) {
            reject(RejectReason.FRAUD, v.reason);
        } else if (state == DepositState.FRAUD_CHECK) {
            accept();
        }
    }

    private void onEyes(InputEvent.PhotoEyesChanged e) {
        // Eyes are passed to vision only during a deposit; the doorway tracking below always runs.
        if (state != DepositState.IDLE) vision.reportPhotoEyes(e.eye1, e.eye2, e.eye3, e.eye4);
        // The first eye watches the doorway: held broken too long, something is stuck there.
        if (e.eye1 && doorwayBlockedSince < 0) {
            doorwayBlockedSince = SystemClock.uptimeMillis();
            ports.timer().start(DOORWAY, config.doorBlockedTimeoutMillis);
        } else if (!e.eye1 && doorwayBlockedSince >= 0) {
            // When the eye clears, the timer is cancelled. Only if the blockage was reported is a
            // matching "unblocked" event sent, carrying the total duration.
            ports.timer().cancel(DOORWAY);
            if (doorwayReported) {
                out.accept(new OutputEvent.DoorBlocked(false, SystemClock.uptimeMillis() - doorwayBlockedSince));
            }
            doorwayBlockedSince = -1;
            doorwayReported = false;
        }
    }

    private void accept() {
        ctx.accepted = true;
        Material material = ctx.observedMaterial(config);
        // Only aluminium counts as a can. Every other material, UNKNOWN included, is counted and
        // paid as a bottle.
        if (material == Material.ALUMINIUM) {
            cans++;
            canAmount += ctx.depositFee;
        } else {
            bottles++;
            bottleAmount += ctx.depositFee;
        }
        log(ctx.barcode + " accepted as " + material);
        ports.containers().sort(material);
        out.accept(new OutputEvent.ContainerAccepted());
        nextContainer();
    }

    private void reject(RejectReason reason, String detail) {
        ctx.accepted = false;
        ctx.rejectReason = reason;
        ctx.rejectDetail = detail;
        returned++;
        log(ctx.barcode + " given back: " + reason + " — " + detail);
        ports.containers().giveBack();
        out.accept(new OutputEvent.ContainerRejected(reason, detail));
        nextContainer();
    }

    private void nextContainer() {
        // Cancels the timers that are still pending, for example those of the other readings when
        // a container is rejected early.
        for (String reading : awaiting) ports.timer().cancel(timer(reading));
        awaiting.clear();
        ports.timer().cancel(timer(FRAUD));
        vision.stopSizeMeasurement();
        hardware.setInspectionLight(false);
        // watchOpen is already false once judge has stopped the watch, so a watch is never stopped
        // twice.
        if (watchOpen) vision.stopFraudTracking();
        // Each watch gives one verdict; one still due belongs to this container, not the next.
        if (tracking && !verdictSeen) staleVerdicts++;
        tracking = false;
        watchOpen = false;
        verdictSeen = false;
        enter(DepositState.WAIT_BARCODE);
        out.accept(new OutputEvent.ReadyForNextContainer());
        // A finish held during judging takes effect once the container is settled, after the ready
        // event has been sent.
        if (endRequested != null) end(endRequested);
    }

    private void finish(PayoutKind kind) {
        if (state == DepositState.IDLE) return;
        // In WAIT_BARCODE the deposit ends at once. In LOOKUP, MEASURE or FRAUD_CHECK the request
        // is held.
        if (state == DepositState.WAIT_BARCODE) {
            end(kind);
        } else {
            // The container on the belt is judged first.
            endRequested = kind;
        }
    }

    private void end(PayoutKind kind) {
        endRequested = null;
        // A payout is requested only when something was accepted. A deposit that only gave
        // containers back requests none, but it still ends.
        if (bottles + cans > 0) {
            out.accept(new OutputEvent.PayoutRequested(kind, bottles, cans, returned, bottleAmount, canAmount));
        }
        hardware.setBarcodeScannersEnabled(false);
        vision.setDetectionActive(false);
        enter(DepositState.IDLE);
        out.accept(new OutputEvent.DepositEnded("finished (" + kind + "): " + bottles + " bottles, " + cans
                + " cans, " + returned + " returned"));
    }

    private void enter(DepositState next) {
        DepositState from = state;
        state = next;
        // Every call posts a transition, with no check that the state actually changed.
        out.accept(new OutputEvent.StateChanged(from.name(), next.name()));
    }

    private String timer(String reading) {
        return reading + "#" + container;
    }

    private static void log(String message) {
        AlgorithmLog.Holder.get().info("[DepositEngine] " + message);
    }
}
