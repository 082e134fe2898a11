package eu.smartrecycling.base.logging;

import java.io.File;

/**
 * Where the logs go, below the machine folder: the rolling app log in {@code logger/logback} (its
 * archive in {@code logger/logback/archive}) and the per-transaction logs and videos in
 * {@code transaction_video}, the folders the storage tiering moves to the TF card.
 */
public final class LogPaths {

    private static volatile String logDir;
    private static volatile String transactionDir;

    private LogPaths() {
    }

    /** Takes {@code dir} as the root and creates the log folders. */
    public static void install(String dir) {
        String logs = dir + "/logger/logback";
        String transactions = dir + "/transaction_video";
        new File(logs, "archive").mkdirs();
        new File(transactions).mkdirs();
        logDir = logs;
        transactionDir = transactions;
    }

    /** The rolling app-log folder; null before {@link #install}. */
    public static String logDir() {
        return logDir;
    }

    /** The folder of {@code <id>.log} and {@code <id>.mp4}; null before {@link #install}. */
    public static String transactionDir() {
        return transactionDir;
    }
}
