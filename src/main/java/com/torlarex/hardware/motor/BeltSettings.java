package com.torlarex.hardware.motor;

/**
 * The conveyor's settings from the machine template: the speed of each of its five stages and the
 * side its motor sits on. A conveyor command is the direction (1 forward, 2 reverse, as the motor
 * turns) times ten plus the stage.
 */
public final class BeltSettings {

    private static volatile float[] profile = profile(30, 70);
    private static volatile boolean motorOnLeft;

    private BeltSettings() {
    }

    /** The five stages' speeds, the first to the last. */
    public static float[] speedProfile() {
        return profile.clone();
    }

    public static boolean isMotorOnLeft() {
        return motorOnLeft;
    }

    /** The command that runs the belt towards the back at this stage (clamped to 1..5). */
    public static int forward(int stage) {
        return command(motorOnLeft ? 2 : 1, stage);
    }

    /** The command that runs the belt back to the customer at this stage (clamped to 1..5). */
    public static int reverse(int stage) {
        return command(motorOnLeft ? 1 : 2, stage);
    }

    /**
     * Takes the template's motor side ("left" or "right") and its start and running speeds, which
     * become the first and the last stage; a null keeps the value in use.
     */
    public static void configure(String motorPosition, Integer startingSpeed, Integer runningSpeed) {
        if (motorPosition != null) motorOnLeft = motorPosition.trim().toLowerCase().startsWith("l");
        float[] now = profile;
        profile = profile(startingSpeed != null ? startingSpeed : now[0], runningSpeed != null ? runningSpeed : now[4]);
    }

    static int stage(int command) {
        return command % 10;
    }

    private static int command(int direction, int stage) {
        return direction * 10 + Math.max(1, Math.min(5, stage));
    }

    /** Five stages in even steps from the first speed to the last. */
    private static float[] profile(float first, float last) {
        float[] p = new float[5];
        for (int i = 0; i < 5; i++) p[i] = first + (last - first) * i / 4;
        return p;
    }
}
