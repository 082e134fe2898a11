package com.torlarex.hardware.motor;

import com.torlarex.hardware.log.HwLog;

/**
 * The sorter door: each move writes the target's speed, gives the PLC the target and returns its
 * acknowledgement; the door then moves on its own while its current is watched.
 */
public final class SorterDoorHandler {

    /** The target that drives the door to its zero (home) position. */
    static final int COMMAND_HOME = 4;
    static final int SPEED_MODE = 1;
    static final float MOVE_PULSES_PER_SECOND = 1200f;
    static final float HOMING_PULSES_PER_SECOND = 600f;
    private static final long WATCH_MILLIS = 2_500;
    private static final long SAMPLE_MILLIS = 100;

    private static final SorterDoorHandler INSTANCE = new SorterDoorHandler();

    private volatile int maxCurrent = -1;

    private SorterDoorHandler() {
    }

    public static SorterDoorHandler get() {
        return INSTANCE;
    }

    public boolean moveLeftAwait() {
        return move(PlcServo.POSITION_LEFT);
    }

    public boolean moveRightAwait() {
        return move(PlcServo.POSITION_RIGHT);
    }

    public boolean moveCenterAwait() {
        return move(PlcServo.POSITION_CENTER);
    }

    public boolean resetToZeroAwait() {
        return move(COMMAND_HOME);
    }

    /** The highest current seen during the last move; 0 or less when none was read. */
    public int maxCurrent() {
        return maxCurrent;
    }

    private boolean move(int target) {
        L88MotorCore core = L88MotorCore.get();
        boolean home = target == COMMAND_HOME;
        boolean acknowledged = core.acknowledged(() -> {
            core.checkMovement();
            core.writeWords(home ? PlcServo.REG_SORTER_HOMING_SPEED : PlcServo.speedRegister(target),
                    PlcServo.speedWords(home ? HOMING_PULSES_PER_SECOND : MOVE_PULSES_PER_SECOND, SPEED_MODE));
            core.write(L88MotorCore.REG_SORTER_COMMAND, target);
        }, L88MotorCore.REG_SORTER_COMMAND, target);
        if (acknowledged) watchCurrent();
        return acknowledged;
    }

    private void watchCurrent() {
        maxCurrent = -1;
        Thread watch = new Thread(() -> {
            long end = System.currentTimeMillis() + WATCH_MILLIS;
            while (System.currentTimeMillis() < end) {
                L88MotorCore.get().readSorterCurrent(c -> maxCurrent = Math.max(maxCurrent, c));
                try {
                    Thread.sleep(SAMPLE_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            HwLog.get().d("[SorterDoorHandler] peak current " + maxCurrent);
        }, "sorter-current");
        watch.setDaemon(true);
        watch.start();
    }
}
