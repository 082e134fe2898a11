/*
 * Implements HardwarePort for the L88 boards. Opening and every read run on one daemon worker
 * thread, so a read queued after open waits until opening is done, and reads never overlap. Each
 * read ends in a ParameterReported event to the sink. The control and meter boards are tested by
 * asking and then polling their last-answer time, the scanners by whether their port is open, and
 * the PLC by reading its firmware. Lamp and scanner power go straight to RvmHelper on the caller's
 * thread.
 */
package com.torlarex.hardware.init;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;
import com.torlarex.hardware.l88.L88Board;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The L88 boards in the hardware check: opens them, answers each board parameter from the board
 * itself, and carries the lamp and scanner commands.
 */
public final class L88HardwareInitAdapter implements HardwarePort {

    /** How long a board has to answer a question. */
    static final long ANSWER_MILLIS = 3_000;

    /**
     * Only these ids get a real check in read(); any other id is reported as not owned.
     */
    private static final String[] PARAMETERS = {"controlBoard", "scanBoardA", "scanBoardB", "meterBoard", "plc"};

    private final Context context;
    private final Consumer<Event> sink;
    private final Consumer<String> log;
    /**
     * One thread keeps the board exchanges in order; as a daemon it does not keep the process
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "boards-check");
        t.setDaemon(true);
        return t;
    });
    public L88HardwareInitAdapter(Context context, Consumer<Event> sink, Consumer<String> log) {
        this.context = context;
        this.sink = sink;
        this.log = log;
    }

    /** The parameters these boards answer. */
    public static String[] parameters() {
        // Returns a copy, so a caller can't alter the shared array.
        return PARAMETERS.clone();
    }

    /** Whether the belt, sorter and compactor may move. */
    public void setMovementAllowed(boolean allowed) {
        L88MotorCore.get().setMovementAllowed(allowed);
    }

    /** The template's belt: the motor's side and the start and running speeds. */
    public void applyBeltConfiguration(String motorPosition, Integer startingSpeed, Integer runningSpeed) {
        BeltSettings.configure(motorPosition, startingSpeed, runningSpeed);
    }

    /** Opens the boards off the caller's thread, then runs {@code onOpen}, also when a board is missing. */
    public void open(Runnable onOpen) {
        worker.execute(() -> {
            try {
                L88Board.init(context);
            } catch (Throwable t) {
                log.accept("[L88HardwareInitAdapter.open] boards not opened: " + t);
            }
            onOpen.run();
        });
    }

    public void close() {
        RvmHelper.getInstance().close();
        SerialTestManager.getInstance().closeMeterPort();
    }

    @Override
    public void read(String parameterId) {
        worker.execute(() -> {
            switch (parameterId) {
                case "controlBoard":
                    // Waits for a control answer newer than the identity request. The firmware may
                    // come from an earlier answer, and it is null if none has arrived.
                    boolean answered = answers(RvmHelper.getInstance()::lastControlAnswerAt,
                            L88SensorAdapter.get()::requestIdentity);
                    String firmware = L88SensorAdapter.get().firmwareVersion();
                    report(parameterId, answered, firmware == null ? "answering" : "answering, firmware " + firmware);
                    break;
                case "scanBoardA":
                case "scanBoardB":
                    // Scanner A is port 1 and scanner B is port 2; this path sends its own detail
                    // and does not use report()'s "not answering" text.
                    boolean open = RvmHelper.getInstance().isScannerOpen(parameterId.endsWith("A") ? 1 : 2);
                    sink.accept(new HardwareEvent.ParameterReported(parameterId, open, open ? "port open" : "port not open"));
                    break;
                case "meterBoard":
                    report(parameterId, answers(SerialTestManager.getInstance()::lastAnswerAt,
                            SerialTestManager.getInstance()::ping), "answering");
                    break;
                case "plc":
                    long software = L88MotorCore.get().plcFirmware();
                    // plcFirmware returns -1 on failure, so any non-negative version counts as
                    // answering.
                    report(parameterId, software >= 0, "software " + software);
                    break;
                default:
                    sink.accept(new HardwareEvent.ParameterReported(parameterId, false,
                            "not verified — the boards adapter does not own this parameter"));
            }
        });
    }

    private void report(String parameterId, boolean answered, String detail) {
        // A failed parameter always shows "not answering", whatever detail was passed in.
        sink.accept(new HardwareEvent.ParameterReported(parameterId, answered, answered ? detail : "not answering"));
    }

    /** Asks the board and waits for any answer newer than the question. */
    private static boolean answers(LongSupplier lastAnswerAt, Runnable ask) {
        // The timestamp is taken before asking, so an answer that arrives during ask.run() still
        // counts and an older one does not.
        long asked = System.currentTimeMillis();
        ask.run();
        // Polls every 20 ms for up to 150 rounds; waited counts only the sleeps, so time spent in
        // lastAnswerAt adds to the 3 s.
        for (long waited = 0; waited < ANSWER_MILLIS; waited += 20) {
            if (lastAnswerAt.getAsLong() >= asked) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports no answer.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public void setInspectionLight(boolean on) {
        RvmHelper.getInstance().powerOnInsideLamp(on);
    }

    @Override
    public void setBarcodeScannersEnabled(boolean on) {
        RvmHelper.getInstance().turnOnOrOffScannerPower(1, on);
        RvmHelper.getInstance().turnOnOrOffScannerPower(2, on);
    }
}
