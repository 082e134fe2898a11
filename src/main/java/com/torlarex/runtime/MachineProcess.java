/*
 * Installs process-wide services in a fixed order: choose a writable machine folder, point log and
 * storage paths at it, install the crash log and main-thread watchdog, route tier logging through
 * RvmLogger, then open the database. Each service has its own try/catch that writes a warning to
 * the Android log, so one failure does not stop the rest. The folder is first tried on external
 * storage and falls back to the app's external files folder when a write probe fails there.
 */
package com.torlarex.runtime;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.torlarex.data.log.DataLog;
import com.torlarex.domain.Logger;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.smartrecycling.aicamera.AiLog;
import com.torlarex.smartrecycling.printer.PrinterLog;

import eu.smartrecycling.base.logging.LogPaths;
import eu.smartrecycling.base.logging.MainThreadWatchdog;
import eu.smartrecycling.base.logging.RvmCrashLog;
import eu.smartrecycling.base.logging.RvmLogger;

import java.io.File;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.utils.DatabaseUtil;

/**
 * Process-wide setup: log paths, crash log, main-thread watchdog, tier logging and the database.
 */
public final class MachineProcess {

    private MachineProcess() {}

    /**
     * Installs the process-level services; each one that fails is logged and skipped.
     *
     * @param appName the machine's folder name, also used for the database
     */
    public static void install(Application app, String appName) {
        // Chosen first because the log and storage paths below are set from it.
        String machineFolder = chooseAppDir(app, appName);
        try {
            // Both share one try, so if LogPaths throws, StoragePaths is never pointed at the
            // folder.
            LogPaths.install(machineFolder);
            StoragePaths.useAppDir(machineFolder);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] log paths not available: " + t);
        }
        try {
            RvmCrashLog.install(app, false);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] crash log not available: " + t);
        }
        try {
            MainThreadWatchdog.start();
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] watchdog not available: " + t);
        }
        // Catches its own failures, so it cannot stop the database from opening.
        installTierLogging();
        // Receives appName, not the folder chosen above.
        openDatabase(app, appName);
        Log.i("MachineProcess", "[MachineProcess.install] machine folder " + machineFolder);
    }

    private static void openDatabase(Application app, String folder) {
        try {
            DatabaseUtil.getInstance()
                .setDatabase(app.getApplicationContext(), folder);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.openDatabase] database not available: " + t);
        }
    }

    /** The folder on external storage if writable, else the app's external files folder. */
    private static String chooseAppDir(Application app, String appName) {
        String mirror = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + appName;
        if (canWriteTo(mirror)) return mirror;
        // Null when external storage is unavailable.
        File appPrivate = app.getExternalFilesDir(null);
        if (appPrivate != null) {
            String fallback = appPrivate.getAbsolutePath() + "/" + appName;
            Log.w("MachineProcess", "[MachineProcess.chooseAppDir] " + mirror
                + " is not writable (all-files access missing?) — using " + fallback);
            return fallback;
        }
        // When the probe fails and there is no external files folder, the unwritable external path
        // is still returned, and later failures are only logged.
        return mirror;
    }

    /** Routes the tiers' logging through {@link RvmLogger}. */
    public static void installTierLogging() {
        // Forwards each level, including the error with a throwable, to the matching RvmLogger
        // call.
        final Logger up = new Logger() {
            @Override public void d(String m) { RvmLogger.d(m); }
            @Override public void i(String m) { RvmLogger.i(m); }
            @Override public void w(String m) { RvmLogger.w(m); }
            @Override public void e(String m) { RvmLogger.e(m); }
            @Override public void e(String m, Throwable t) { RvmLogger.e(m, t); }
        };
        // One try covers all four setters, so if one throws, the ones after it stay unset.
        try {
            HwLog.set(up);
            DataLog.set(up);
            AiLog.set(up);
            PrinterLog.set(up);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.installTierLogging] " + t);
        }
    }

    /** Creates the directory if needed and proves a file can be created and deleted in it. */
    private static boolean canWriteTo(String dirPath) {
        try {
            File dir = new File(dirPath);
            // A missing directory that cannot be created counts as not writable.
            if (!dir.exists() && !dir.mkdirs()) return false;
            File probe = new File(dir, ".write-probe");
            // A probe left over from an earlier run is removed first, because createNewFile
            // returns false for a file that already exists.
            if (probe.exists() && !probe.delete()) return false;
            if (!probe.createNewFile()) return false;
            // A folder where a file can be created but not deleted also counts as not writable.
            return probe.delete();
        } catch (Throwable t) {
            return false;
        }
    }

}
