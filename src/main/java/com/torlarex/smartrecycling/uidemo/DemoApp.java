/*
 * Sets up the demo application at process start by choosing a writable app directory, pointing
 * logging and storage paths at it, and then installing crash logging, board metrics, the database,
 * advertising log routing and tier logging. The directory is chosen first because the log and
 * storage setup both take it. The metrics and database steps catch their own failures and only log
 * them, so startup carries on without them.
 */
package com.torlarex.smartrecycling.uidemo;

import ZtlApi.ZtlManager;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torlarex.domain.hardware.DeviceMetrics;
import com.torlarex.domain.hardware.DeviceMetricsPort;
import com.torlarex.hardware.strategy.DevContext;
import com.torlarex.hardware.strategy.DevManagerUtil;
import com.torlarex.runtime.MachineProcess;
import com.torlarex.smartrecycling.advertising.AdLog;
import com.torlarex.smartrecycling.aicamera.AiConfig;

import eu.smartrecycling.base.logging.LogPaths;
import eu.smartrecycling.base.logging.RvmCrashLog;
import eu.smartrecycling.base.logging.RvmLogger;

import java.io.File;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.utils.DatabaseUtil;

/** Installs logging, reads real board metrics, and opens the database. */
public class DemoApp extends Application {

    /**
     * Resolved once, when the class loads, from the external storage root; chooseAppDir tries it
     * before any fallback.
     */
    public static final String EXTERNAL_APP_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/L88-DEMO";

    @Override
    public void onCreate() {
        super.onCreate();

        String dir = chooseAppDir();
        LogPaths.install(dir);
        StoragePaths.useAppDir(dir);
        AiConfig.setTestBuild(BuildConfig.IS_TEST);

        RvmCrashLog.install(this, false);
        // Both this step and openDatabase catch any Throwable themselves, so a board without the
        // device library or database still finishes onCreate.
        installBoardMetrics();
        openDatabase();
        // Routes advertising log lines into RvmLogger at the matching info and warning levels.
        AdLog.Holder.install(new AdLog() {
            @Override
            public void i(String message) {
                RvmLogger.i(message);
            }

            @Override
            public void w(String message) {
                RvmLogger.w(message);
            }
        });

        MachineProcess.installTierLogging();
    }

    /** Open the database that backs all the local data. */
    private void openDatabase() {
        try {
            // Any failure is logged to Android's log and the database is left unset, so later
            // database users must cope with it missing.
            DatabaseUtil.getInstance().setDatabase(getApplicationContext(), "L88-DEMO");
        } catch (Throwable t) {
            Log.w("DemoApp", "[DemoApp.openDatabase] database not available: " + t);
        }
    }

    /** Report the board's CPU, memory and NPU figures, if a device context can be set up. */
    private void installBoardMetrics() {
        try {
            DevContext.initDev(this);
        } catch (Throwable t) {
            Log.w("DemoApp", "[DemoApp.installBoardMetrics] device context init failed: " + t);
            // No device here — leave the metrics unset.
            return;
        }
        // The manager is fetched again on every call rather than held, so each figure is read
        // fresh when asked for.
        DeviceMetrics.set(new DeviceMetricsPort() {
            @Override public double getCpuUsage()        { return read(0); }
            @Override public double getMemoryUsage()     { return read(1); }
            @Override public double getProcessCpuUsage() { return read(2); }
            // A failed NPU reading comes back as null rather than as an exception.
            @Override public String getNpuUsage() {
                try { return DevManagerUtil.getZtlManager().getNpuUsage(); }
                catch (Throwable t) { return null; }
            }
            // The code picks the figure: 0 is system CPU, 1 is memory, and any other value is
            // process CPU. A failure returns NaN, so callers can tell a missing figure from 0 with
            // Double.isNaN.
            private double read(int what) {
                try {
                    ZtlManager z = DevManagerUtil.getZtlManager();
                    switch (what) {
                        case 0:  return z.getCPUUsage();
                        case 1:  return z.getMemoryUsage();
                        default: return z.getProcessCpuUsage();
                    }
                } catch (Throwable t) {
                    return Double.NaN;
                }
            }
        });
    }

    /** Where logs and app storage go: the preferred directory if writable, else the app's external files dir. */
    private String chooseAppDir() {
        String preferred = EXTERNAL_APP_DIR;
        if (canWriteTo(preferred)) return preferred;

        // The app-specific external directory can be null when shared storage is unavailable. In
        // that case the preferred path is returned even though it failed the write test.
        File fallback = getExternalFilesDir(null);
        if (fallback != null) {
            String path = fallback.getAbsolutePath() + "/L88-DEMO";
            Log.w("DemoApp", "[DemoApp.chooseAppDir] " + preferred
                    + " is not writable (all-files access missing?) — logging to " + path);
            return path;
        }
        return preferred;
    }

    /** True when we can really create and write a file under {@code path}. */
    private static boolean canWriteTo(String path) {
        try {
            // From Android 11 (API R) on, writing under the storage root needs all-files access,
            // so without it the probe is skipped and the path counts as unwritable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()) {
                return false;
            }
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) return false;
            // A probe left from an earlier run counts as writable without a fresh write, and the
            // result of delete is ignored.
            File probe = new File(dir, ".writable");
            if (!probe.exists() && !probe.createNewFile()) return false;
            probe.delete();
            return true;
        } catch (Throwable t) {
            // Any exception, such as a SecurityException or IOException, means the path is treated
            // as unwritable.
            return false;
        }
    }
}
