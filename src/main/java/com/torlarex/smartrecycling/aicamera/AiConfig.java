package com.torlarex.smartrecycling.aicamera;

/** Process-wide switches of the AI module. */
public final class AiConfig {

    private static volatile boolean testBuild;
    private static volatile boolean parallelInference;

    private AiConfig() {
    }

    public static void setTestBuild(boolean test) {
        testBuild = test;
    }

    /** Whether several inference workers may run at once. */
    public static boolean isParallelInference() {
        return parallelInference;
    }

    public static void setParallelInference(boolean parallel) {
        parallelInference = parallel;
    }
}
