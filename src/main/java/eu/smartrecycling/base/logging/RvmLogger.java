/*
 * Sends every log line to logcat and, once LogPaths is installed, appends it to the daily file
 * rvm.log. While a transaction id is set, it also appends the line to that transaction's log. Each
 * public level method goes through log, which catches everything, and log calls write, which
 * handles the daily rollover and the two appends under one lock. Before install, file writes are
 * skipped and only logcat receives the lines.
 */
package eu.smartrecycling.base.logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: logcat, the daily file {@code rvm.log} in {@link LogPaths#logDir()} (the days
 * before move to its {@code archive}), and, while a transaction is open, {@code <id>.log} in
 * {@link LogPaths#transactionDir()}. Never throws.
 */
public final class RvmLogger {

    private static final String TAG = "RVM";
    private static final String FILE = "rvm.log";

    private RvmLogger() {
    }

    public static void d(String m) { log(Log.DEBUG, "D", m, null); }

    public static void i(String m) { log(Log.INFO, "I", m, null); }

    public static void w(String m) { log(Log.WARN, "W", m, null); }

    public static void e(String m) { log(Log.ERROR, "E", m, null); }

    public static void e(String m, Throwable t) { log(Log.ERROR, "E", m, t); }

    private static void log(int priority, String level, String message, Throwable t) {
        try {
            // A throwable's full stack trace is appended to the message, so it reaches logcat and
            // the files as one entry.
            String text = t == null ? message : message + "\n" + stackTrace(t);
            // Logcat is written first, so the line still reaches it when the file write fails.
            Log.println(priority, TAG, text);
            write(level, text);
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }

    /**
     * Synchronized, so a rollover and the appends of concurrent callers cannot interleave or split
     * lines. The date formats are created on every call because SimpleDateFormat is not
     * thread-safe.
     */
    private static synchronized void write(String level, String text) {
        String dir = LogPaths.logDir();
        if (dir == null) return;
        Date now = new Date();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + " " + level + " " + text + "\n";
        File file = new File(dir, FILE);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        // The day comes from the file's last-modified time. A file last written on an earlier day
        // is renamed to archive/rvm-<that day>.log before the new line starts a fresh rvm.log.
        if (file.exists()) {
            String fileDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(file.lastModified()));
            if (!fileDay.equals(day)) {
                File archive = new File(dir, "archive");
                archive.mkdirs();
                file.renameTo(new File(archive, "rvm-" + fileDay + ".log"));
            }
        }
        append(file, line);
        String id = SystemMetrics.getInstance().getTransactionId();
        String transactions = LogPaths.transactionDir();
        // An empty id means no open transaction, so the line goes only to the app log; otherwise
        // it is duplicated into <id>.log.
        if (!id.isEmpty() && transactions != null) {
            append(new File(transactions, id + ".log"), line);
        }
    }

    private static void append(File file, String line) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            // A folder that went away loses this line only.
        }
    }

    /**
     * Package-private and shared with RvmCrashLog; printStackTrace includes the chain of causes.
     */
    static String stackTrace(Throwable t) {
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
