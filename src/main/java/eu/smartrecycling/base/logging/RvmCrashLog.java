package eu.smartrecycling.base.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes each uncaught exception to {@code crash-<time>.log} in the log folder and to the app log. */
public final class RvmCrashLog {

    private RvmCrashLog() {
    }

    /**
     * Installs the handler in front of the current one.
     *
     * @param killProcess true ends the process after logging; false hands the crash on to the
     *                    handler that was installed before
     */
    public static void install(Context context, boolean killProcess) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            String trace = "uncaught exception in thread " + thread.getName() + "\n" + RvmLogger.stackTrace(error);
            RvmLogger.e("[RvmCrashLog] " + trace);
            String dir = LogPaths.logDir();
            if (dir != null) {
                String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                try (FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + time + ".log"))) {
                    out.write(trace.getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) {
                    // The app log above already holds the trace.
                }
            }
            if (killProcess) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            } else if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
