package com.torlarex.smartrecycling.algorithm;

import android.util.Log;

/** The algorithm's log; logcat unless the host installs another. */
public interface AlgorithmLog {
    void info(String message);

    final class Holder {
        private static volatile AlgorithmLog log = message -> Log.i("Algorithm", message);

        private Holder() {
        }

        public static AlgorithmLog get() {
            return log;
        }
    }
}
