package com.torlarex.smartrecycling.uidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.torlarex.data.log.DataLog;
import com.torlarex.domain.hardware.DeviceMetrics;
import com.torlarex.smartrecycling.advertising.AdLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.utils.DatabaseUtil;
import eu.smartrecycling.base.logging.LogPaths;

/** DemoApp is the manifest's application: Robolectric runs its onCreate before each test. */
@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    @Test
    public void onCreateSetsUpTheProcess() throws Exception {
        DemoApp app = (DemoApp) RuntimeEnvironment.getApplication();

        // Without all-files access the app folder falls back below the app's external files dir.
        String dir = app.getExternalFilesDir(null).getAbsolutePath() + "/L88-DEMO";
        assertEquals(dir, StoragePaths.BASE_CACHE_DIR);
        assertEquals(dir + "/logger/logback", LogPaths.logDir());
        assertEquals(StoragePaths.LOGBACK, LogPaths.logDir());
        assertEquals(StoragePaths.TRANSACTION_VIDEO, LogPaths.transactionDir());
        assertTrue(new File(LogPaths.transactionDir()).isDirectory());

        // Board metrics come through the board manager.
        double memory = DeviceMetrics.get().getMemoryUsage();
        assertTrue(memory > 0 && memory <= 100);

        DatabaseUtil.getInstance().getDaoSession().getBarCodeInfoDao().count();

        // The tiers' and the advertising log lines land in the app log.
        DataLog.get().i("data tier line");
        AdLog.Holder.get().w("advert line");
        String log = new String(Files.readAllBytes(new File(LogPaths.logDir(), "rvm.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("I data tier line"));
        assertTrue(log, log.contains("W advert line"));

        // The crash log writes the trace into the log folder. Each earlier test's app left its handler
        // in the chain behind this one; early in a second they all write the same file.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        File[] crashes = new File(LogPaths.logDir()).listFiles((d, n) -> n.startsWith("crash-"));
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8)
                .contains("IllegalStateException: boom"));
    }
}
