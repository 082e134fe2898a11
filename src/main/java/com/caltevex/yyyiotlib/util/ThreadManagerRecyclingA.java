package com.caltevex.yyyiotlib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One daemon thread that parses control-board frames in arrival order. It is not the upgrade
 * thread of {@link ThreadSingerManager}, which waits for the answers parsed here.
 */
public final class ThreadManagerRecyclingA {
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "iot-recycling-parser");
        t.setDaemon(true);
        return t;
    });

    private ThreadManagerRecyclingA() {
    }

    public static void executeSingle(Runnable r) {
        SINGLE.execute(r);
    }
}
