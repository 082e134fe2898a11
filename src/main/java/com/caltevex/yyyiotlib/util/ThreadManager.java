package com.caltevex.yyyiotlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shared cached pool of daemon threads for short background jobs.
 */
public final class ThreadManager {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "iot-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadManager() {
    }

    public static ExecutorService getThreadPollProxy() {
        return POOL;
    }
}
