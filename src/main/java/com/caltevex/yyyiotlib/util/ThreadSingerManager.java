package com.caltevex.yyyiotlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One daemon thread for long jobs run one at a time, such as a firmware upgrade.
 */
public final class ThreadSingerManager {
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "iot-single");
        t.setDaemon(true);
        return t;
    });

    private ThreadSingerManager() {
    }

    public static void executeSingle(Runnable r) {
        SINGLE.execute(r);
    }
}
