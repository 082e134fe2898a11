package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.PlcServo;
import com.torlarex.hardware.motor.SorterDoorHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Manual hardware controls for the L88, driven from an operator screen.
 *
 * <p>Each call drives one actuator or sensor through the L88's own SDK and
 * reports what happened as a {@link Result}.
 */
public final class L88ManualControls {

    /** A belt or compactor request: stopped and both directions. */
    public static final int STOP = 0;
    /**
     * These values go to the SDK unchanged: compactor() hands the direction straight to
     * compactorAwait, so renumbering them changes what the PLC receives.
     */
    public static final int FORWARD = 1;
    public static final int REVERSE = 2;

    /** Interval between two sorter current readings. */
    private static final long CURRENT_SAMPLE_MILLIS = 100;
    /** How long the sorter current is watched after a door movement. */
    private static final long CURRENT_SCAN_MILLIS = 2500;
    /** Delay between the two writes of the inside lamp command. */
    private static final long LAMP_REPEAT_MILLIS = 500;
    /** Lamp writes are synchronous SDK calls, so they run on their own thread. */
    private static final ExecutorService LAMP = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "l88-lamp");
        thread.setDaemon(true);   // a lamp command must never keep the process alive
        return thread;
    });

    private L88ManualControls() {
    }

    /**
     * Runs one control call off the calling thread and delivers the outcome
     * back through {@code onMainThread}.
     *
     * <p>Takes the dispatcher as a parameter so nothing here names an Android
     * type.
     *
     * @param work         Runs on a fresh background thread. May block.
     * @param onMainThread Executes runnables on the screen's main thread.
     * @param sink         Receives the outcome on that thread.
     */
    public static void run(Supplier<Result> work,
                           Consumer<Runnable> onMainThread,
                           Consumer<Result> sink) {
        // Every call gets a fresh thread and nothing serialises them, so two quick taps run two
        // controls at the same time.
        new Thread(() -> {
            Result result;
            try {
                result = work.get();
            } catch (Throwable error) {
                // A failing control is reported rather than crashing the screen.
                result = new Result("failed: " + error);
            }
            // The result is copied to a final local because the lambda below needs an effectively
            // final value.
            final Result outcome = result;
            // The sink is always called once, even after a failure, and always through the
            // main-thread dispatcher.
            onMainThread.accept(() -> sink.accept(outcome));
        }, "l88-manual-control").start();
    }

    /** The conveyor speed for each of the five stages. */
    public static float[] beltSpeeds() {
        return BeltSettings.speedProfile();
    }

    /**
     * Drive the conveyor at stage one: {@link #STOP}, {@link #FORWARD} or
     * {@link #REVERSE}.
     */
    public static Result belt(int direction) {
        return belt(direction, 1);
    }

    /**
     * Drive the conveyor at a stage: {@link #STOP} (0), {@link #FORWARD} (1) or
     * {@link #REVERSE} (2).
     *
     * <p>The stage selects the speed from {@link BeltSettings}. Returns whether
     * the command was acknowledged by the PLC.
     */
    public static Result belt(int direction, int stage) {
        if (direction == STOP) {
            // Stopping waits for no acknowledgement, so it always reports "belt stopped".
            L88MotorCore.get().conveyor(STOP);
            return new Result("belt stopped");
        }
        // Any non-zero direction other than REVERSE drives forward. BeltSettings gets the stage as
        // passed; only the speed lookup below clamps it.
        final int value = direction == REVERSE ? BeltSettings.reverse(stage) : BeltSettings.forward(stage);
        // Clamp the stage to the five entries of the speed profile.
        final int analogIndex = Math.max(1, Math.min(5, stage));
        // Stage 7 reads entry 5 (index 4), stage 0 reads entry 1, but the message still shows the
        // stage as given.
        final float speed = beltSpeeds()[analogIndex - 1];
        final boolean acknowledged = L88MotorCore.get().conveyorAwait(value);
        // The badge carries the speed only when the PLC acknowledged the command; otherwise it is
        // null.
        return new Result(
                acknowledged
                        ? "belt running " + directionName(direction) + " at stage " + stage
                        + " (" + ((int) speed) + ")"
                        + " — motor on the " + (BeltSettings.isMotorOnLeft() ? "left" : "right")
                        : "PLC did not acknowledge belt " + directionName(direction)
                        + " at stage " + stage,
                acknowledged ? String.valueOf((int) speed) : null);
    }

    /** Drive the compactor: {@link #STOP}, {@link #FORWARD} or {@link #REVERSE}. */
    public static Result compactor(int direction) {
        if (direction == STOP) {
            L88MotorCore.get().compactor(STOP);
            return new Result("compactor stopped");
        }
        // The direction is passed to the SDK as is; any value other than FORWARD is named
        // "reverse" in the message.
        final String detail = L88MotorCore.get().compactorAwait(direction)
                ? "compactor running " + directionName(direction)
                : "PLC did not acknowledge compactor " + directionName(direction);
        return new Result(detail);
    }

    public static Result sorterLeft() {
        return door("left", SorterDoorHandler.get().moveLeftAwait());
    }

    public static Result sorterRight() {
        return door("right", SorterDoorHandler.get().moveRightAwait());
    }

    /** Drives the sorter door to its zero position. */
    public static Result sorterZero() {
        return door("zero", SorterDoorHandler.get().resetToZeroAwait());
    }

    /** Drives the sorter door to the middle (closed) position. */
    public static Result sorterMiddle() {
        if (!SorterDoorHandler.get().moveCenterAwait()) {
            return new Result("PLC did not acknowledge sorter middle");
        }
        // Let the movement finish, then take the peak current the door handler saw.
        sleep(CURRENT_SCAN_MILLIS);
        int peak = SorterDoorHandler.get().maxCurrent();
        // No peak recorded: sample the current briefly instead.
        if (peak <= 0) peak = samplePeakCurrent(300L);
        return new Result("sorter door -> middle",
                peak > 0 ? peak + " peak" : null);
    }

    /**
     * Reads the sorter servo, together with the door position.
     *
     * <p>Only available when the PLC firmware supports servo torque.
     */
    public static Result sorterServo() {
        return servo(PlcServo.Axis.SORTER, true);
    }

    /** Reads the compactor servo. */
    public static Result compactorServo() {
        return servo(PlcServo.Axis.COMPACTOR, false);
    }

    /** Both axes share the firmware check and the read-back; only the sorter adds its position. */
    private static Result servo(PlcServo.Axis axis, boolean sorterPosition) {
        final L88MotorCore core = L88MotorCore.get();
        final long firmware = core.plcFirmware();
        // A negative firmware means it could not be read. It is checked before torque support so
        // the operator is not told the firmware is old.
        if (firmware < 0) {
            // Unreadable, not old.
            return new Result("PLC firmware could not be read — is Modbus connected?", "no fw");
        }
        if (!core.supportsServoTorque()) {
            return new Result("PLC firmware " + firmware + " is older than "
                    + PlcServo.MIN_JAM_DETECTION_FIRMWARE + " — servo torque is not available"
                    + " on this machine", "fw " + firmware);
        }
        final PlcServo.Sample sample = core.readServo(axis);
        // The position is read before the validity check, so it shows up in the "did not answer"
        // message as well.
        final String position = sorterPosition
                ? " · " + positionName(core.readSorterPosition()) : "";
        if (!sample.valid) {
            return new Result(axis + " servo did not answer (firmware " + firmware + ")"
                    + position, "no read");
        }
        return new Result(axis + " servo " + sample + position
                + " · firmware " + firmware, "τ " + sample.actualTorque);
    }

    /** Where the door stands as far as the PLC reports it. */
    private static String positionName(int position) {
        // These are the door codes the PLC reports; any other value falls through to "position
        // unknown".
        switch (position) {
            case PlcServo.POSITION_MOVING: return "moving";
            case PlcServo.POSITION_LEFT: return "left";
            case PlcServo.POSITION_CENTER: return "centre (closed)";
            case PlcServo.POSITION_RIGHT: return "right";
            default: return "position unknown";
        }
    }

    private static Result door(String position, boolean acknowledged) {
        if (!acknowledged) {
            return new Result("PLC did not acknowledge sorter " + position);
        }
        // The door is watched for the full scan after an acknowledged move, so this blocks for
        // about 2.5 s; it is meant to run through run().
        final int peak = samplePeakCurrent(CURRENT_SCAN_MILLIS);
        return new Result("sorter door -> " + position,
                peak > 0 ? peak + " peak" : null);
    }

    /** Samples the sorter current for the given time and returns the highest reading, or -1. */
    private static int samplePeakCurrent(long durationMillis) {
        // -1 stands for "no reading arrived". Callers treat anything at or below zero as no peak.
        final AtomicInteger peak = new AtomicInteger(-1);
        final long deadline = System.currentTimeMillis() + durationMillis;
        // A do-while loop takes at least one reading even for a zero duration. 2500 ms at 100 ms
        // apart gives about 25 readings.
        do {
            L88MotorCore.get().readSorterCurrent(
                    current -> peak.accumulateAndGet(current, Math::max));
            sleep(CURRENT_SAMPLE_MILLIS);
        } while (System.currentTimeMillis() < deadline);
        return peak.get();
    }

    /**
     * Inspection lamp. The result confirms that the request was issued, not
     * that the lamp changed.
     */
    public static Result light(boolean illuminated) {
        // A single-thread executor runs lamp requests in call order, each taking about 500 ms.
        // This method returns before the first write.
        LAMP.execute(() -> {
            // Written twice, LAMP_REPEAT_MILLIS apart.
            RvmHelper.getInstance().powerOnInsideLamp(illuminated);
            sleep(LAMP_REPEAT_MILLIS);
            RvmHelper.getInstance().powerOnInsideLamp(illuminated);
            HwLog.get().d("[L88ManualControls.light] inside lamp "
                    + (illuminated ? "on" : "off") + ", written twice");
        });
        return new Result("inspection light " + (illuminated ? "on" : "off"));
    }

    /** Entrance ring lamp, set to one colour. */
    public static Result entranceLight(EntranceColor color) {
        // The SDK gets the colour's id, not its ordinal, so RED sends 1.
        RvmHelper.getInstance().set360LedColor(color.id);
        return new Result("entrance light " + color.name().toLowerCase());
    }

    /** Switches the power of both barcode scanners (channels one and two). */
    public static Result scanners(boolean on) {
        RvmHelper.getInstance().turnOnOrOffScannerPower(1, on);
        RvmHelper.getInstance().turnOnOrOffScannerPower(2, on);
        return new Result("barcode scanners " + (on ? "on" : "off"));
    }

    /** Ask for the load-cell reading and wait briefly for it to arrive. */
    public static Result weight() {
        L88SensorAdapter.get().requestWeight();
        // The reading arrives on the adapter's listener; give it time, then report what is there.
        sleep(600);
        if (!L88SensorAdapter.get().isWeightStatus()) {
            return new Result("load cell gave no measurement");
        }
        final int grams = L88SensorAdapter.get().getCurrentWeightGrams();
        return new Result("scale reads " + grams + " g", grams + " g");
    }

    /** Stop the belt and the compactor; a failure on one does not skip the other. */
    public static Result stopAll() {
        String failed = "";
        try {
            // The belt is stopped first.
            L88MotorCore.get().conveyor(STOP);
        } catch (Throwable error) {
            // the compactor stop below must still run
            failed += " belt: " + error;
        }
        try {
            L88MotorCore.get().compactor(STOP);
        } catch (Throwable error) {
            failed += " compactor: " + error;
        }
        return new Result(failed.isEmpty() ? "belt and compactor stopped" : "stop failed —" + failed);
    }

    private static String directionName(int direction) {
        // Anything other than FORWARD, including unexpected values, is named "reverse".
        return direction == FORWARD ? "forward" : "reverse";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException caught) {
            // The sleep ends early, and the interrupt flag is restored so code further up can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The entrance ring lamp's colours, by the SDK's own ids. */
    public enum EntranceColor {
        RED(1),
        GREEN(2),
        BLUE(3),
        YELLOW(4);

        public final int id;

        EntranceColor(int id) {
            this.id = id;
        }
    }

    /** What one operation reported. */
    public static final class Result {

        public final String message;

        /** Short summary, or null. */
        public final String badge;

        /**
         * Only this class sets a badge; outside code gets the message-only constructor.
         */
        Result(String message, String badge) {
            this.message = message;
            this.badge = badge;
        }

        public Result(String message) {
            this(message, null);
        }

        @Override
        public String toString() {
            // The badge is appended only when present, for example "sorter door -> left · 40
            // peak".
            return message + (badge == null ? "" : " · " + badge);
        }
    }
}
