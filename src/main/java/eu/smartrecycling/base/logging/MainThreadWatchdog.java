/*
 * Watches the main thread from one background daemon thread. Each round posts a no-op to the main
 * looper and then checks every CHECK_MILLIS whether it has run. Once STALL_MILLIS pass without it
 * running, the main thread's stack is logged once, and the round keeps waiting until the no-op
 * runs before starting the next. For example, if the main thread blocks for 12 s, one stack is
 * logged at the first check at or after 5 s, and the next round starts after the block ends.
 */
package eu.smartrecycling.base.logging;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** Logs the main thread's stack when it has not run a posted no-op for {@link #STALL_MILLIS}. */
public final class MainThreadWatchdog {

    static final long CHECK_MILLIS = 1_000L;
    static final long STALL_MILLIS = 5_000L;

    private static Thread thread;

    private MainThreadWatchdog() {
    }

    public static synchronized void start() {
        // A second start does nothing; synchronized keeps two concurrent starts from creating two
        // threads.
        if (thread != null) return;
        final Handler main = new Handler(Looper.getMainLooper());
        thread = new Thread(() -> {
            while (true) {
                // A fresh flag each round, so only this round's no-op can end this round.
                final AtomicBoolean ran = new AtomicBoolean();
                main.post(() -> ran.set(true));
                long posted = System.currentTimeMillis();
                // Limits each stall to one stack dump, however long it lasts.
                boolean reported = false;
                try {
                    do {
                        Thread.sleep(CHECK_MILLIS);
                        if (!ran.get() && !reported && System.currentTimeMillis() - posted >= STALL_MILLIS) {
                            reported = true;
                            StringBuilder b = new StringBuilder("[MainThreadWatchdog] main thread stalled for "
                                    + STALL_MILLIS + " ms at:");
                            for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) {
                                b.append("\n    at ").append(e);
                            }
                            RvmLogger.w(b.toString());
                        }
                    } while (!ran.get());
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good; the field stays set, so a later
                    // start() does nothing.
                    return;
                }
            }
        }, "main-thread-watchdog");
        // As a daemon, the watchdog does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
