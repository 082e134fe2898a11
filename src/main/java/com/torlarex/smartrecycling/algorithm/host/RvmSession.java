package com.torlarex.smartrecycling.algorithm.host;

import com.torlarex.smartrecycling.algorithm.RvmAlgorithm;

/** The algorithm of this process, once the runtime has built it. */
public final class RvmSession {

    private static volatile RvmAlgorithm algorithm;

    private RvmSession() {
    }

    public static void set(RvmAlgorithm a) {
        algorithm = a;
    }
}
