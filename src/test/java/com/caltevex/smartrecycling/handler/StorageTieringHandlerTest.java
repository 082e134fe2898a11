/*
 * Exercises StorageTieringHandler, which moves aged files from the app's internal directories to a
 * mirror on the TF card, deletes the oldest files when internal space runs short, and raises its
 * configuration values to fixed floors. The handler is a process-wide singleton, and its config,
 * StoragePaths.TF_CARD_DIR and the static renameOp all outlive a single test. tearDown therefore
 * resets the two statics, and every test that depends on thresholds applies its own config first.
 * Files get explicit modification times because age is judged from lastModified.
 */
package com.caltevex.smartrecycling.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.data.entity.DevConfigEntity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import caltevex.smartrecycling.base.common.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class StorageTieringHandlerTest {

    /**
     * Units used to build the thresholds; GIB is 1073741824 bytes.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long GIB = 1024L * 1024L * 1024L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StorageTieringHandler handler = StorageTieringHandler.getInstance();

    @After
    public void tearDown() {
        StoragePaths.TF_CARD_DIR = null;
        // Restores the plain File.renameTo so a test that forces rename failures does not push
        // later moves onto the copy path.
        StorageTieringHandler.renameOp = (src, dst) -> src.renameTo(dst);
    }

    private static File file(String path, String content, long modified) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Set after the write, since writing the content would otherwise leave the time at the
        // current moment.
        f.setLastModified(modified);
        return f;
    }

    private static DevConfigEntity.StorageTiering tiering(Long age, Long videoAge, Long freeMin, Long freeCritical) {
        DevConfigEntity.StorageTiering cfg = new DevConfigEntity.StorageTiering();
        cfg.setAgeMillis(age);
        cfg.setVideoAgeMillis(videoAge);
        // The pass interval is fixed at one hour; the ages and free-space limits come from the
        // caller and may be null.
        cfg.setMinPassIntervalMillis(HOUR);
        cfg.setInternalFreeMinBytes(freeMin);
        cfg.setInternalFreeCriticalBytes(freeCritical);
        return cfg;
    }

    @Test
    public void heartbeatMovesAgedFilesToTheCardKeepingTheLayout() throws Exception {
        // The app directory's last name, L88-DEMO, reappears under the card root, so moved files
        // keep their path relative to the app directory.
        String app = tmp.newFolder("internal", "L88-DEMO").getPath();
        StoragePaths.useAppDir(app);
        StoragePaths.TF_CARD_DIR = tmp.newFolder("tf").getPath();
        // Ordinary files older than 2 hours and videos older than 15 minutes qualify; the
        // free-space limits are 2 GiB and 0.5 GiB.
        handler.applyConfig(tiering(2 * HOUR, 15 * 60_000L, 2 * GIB, GIB / 2));
        long now = System.currentTimeMillis();
        // Three hours old against a two-hour limit, so it is expected to move.
        File oldCase = file(StoragePaths.AI_AUTO_TESTS + "/20261216/case.jpg", "old", now - 3 * HOUR);
        // One hour old, under the limit, so it must stay internal.
        File youngCase = file(StoragePaths.AI_AUTO_TESTS + "/20261217/case.jpg", "young", now - HOUR);
        File oldLog = file(StoragePaths.LOGBACK + "/archive/rvm-20261216.log", "log", now - 3 * HOUR);
        // Twenty minutes old: younger than the general age but older than the 15-minute video age,
        // so it moves under the video rule.
        File video = file(StoragePaths.TRANSACTION_VIDEO + "/20261217093000.mp4", "mp4", now - 20 * 60_000L);

        // Plenty of free space: the interval alone makes the pass due.
        handler.onHeartbeat(now + 10 * HOUR, 100 * GIB);

        String mirror = StoragePaths.TF_CARD_DIR + "/L88-DEMO";
        File movedCase = new File(mirror + "/logger/ai-testcases/20261216/case.jpg");
        File movedVideo = new File(mirror + "/transaction_video/20261217093000.mp4");
        // Polls up to 100 × 50 ms, about 5 s, so the move may finish after onHeartbeat has
        // returned.
        for (int i = 0; i < 100 && !(movedCase.exists() && movedVideo.exists()); i++) Thread.sleep(50);
        assertEquals("old", new String(Files.readAllBytes(movedCase.toPath()), StandardCharsets.UTF_8));
        assertTrue(movedVideo.isFile());
        assertTrue(new File(mirror + "/logger/logback/archive/rvm-20261216.log").isFile());
        // The move removes the sources rather than leaving copies behind.
        assertFalse(oldCase.exists());
        assertFalse(oldLog.exists());
        assertFalse(video.exists());
        assertTrue(youngCase.exists());
        assertFalse(new File(mirror + "/logger/ai-testcases/20261217/case.jpg").exists());
    }

    @Test
    public void applyConfigRaisesLowValuesToTheirFloors() {
        // Ages of 0 and 5 ms are below MIN_AGE_FLOOR_MILLIS and are raised to it; 256 MiB for the
        // free minimum is kept as given.
        handler.applyConfig(tiering(0L, 5L, 256L * 1024 * 1024, GIB));

        assertEquals(StorageTieringHandler.MIN_AGE_FLOOR_MILLIS, handler.defaultAgeMillis);
        assertEquals(StorageTieringHandler.MIN_AGE_FLOOR_MILLIS, handler.videoAgeMillis);
        assertEquals(256L * 1024 * 1024, handler.internalFreeMinBytes);
        // The critical floor never sits above the migration floor.
        assertEquals(256L * 1024 * 1024, handler.internalFreeCriticalBytes);

        // A 1-byte limit is raised to MIN_FREE_FLOOR_BYTES for both fields; with null ages,
        // defaultAgeMillis still reads the floor.
        handler.applyConfig(tiering(null, null, 1L, 1L));
        assertEquals(StorageTieringHandler.MIN_FREE_FLOOR_BYTES, handler.internalFreeMinBytes);
        assertEquals(StorageTieringHandler.MIN_FREE_FLOOR_BYTES, handler.internalFreeCriticalBytes);
        assertEquals(StorageTieringHandler.MIN_AGE_FLOOR_MILLIS, handler.defaultAgeMillis);
    }

    @Test
    public void brickGuardDeletesOldestFirstUntilTheFloorIsMet() throws Exception {
        File root = tmp.newFolder("cases");
        long now = System.currentTimeMillis();
        File newest = file(root + "/c.jpg", "c", now - 1_000);
        // Oldest by modification time and placed in a subdirectory, so it is found only if the
        // scan descends into folders.
        File oldest = file(root + "/a/a.jpg", "a", now - 3_000);
        File middle = file(root + "/b.jpg", "b", now - 2_000);
        // One managed source directory whose files count as old after an hour; the second folder
        // plays no part in the cap enforcement checked here.
        List<StorageTieringHandler.ManagedDir> reg = Arrays.asList(
                new StorageTieringHandler.ManagedDir(root, tmp.newFolder("unused"), HOUR));
        // Each deletion frees 100 bytes; the floor is met after two.
        AtomicLong free = new AtomicLong(800);
        // Free space is modelled as 800 plus 100 per deleted file against a 1 000-byte floor: 800
        // before, 900 after the oldest goes, 1 000 after the middle one, which meets the floor, so
        // the newest survives.
        int deleted = handler.enforceInternalCap(reg, now,
                () -> free.get() + 100L * (3 - countFiles(oldest, middle, newest)), 1_000, 10);

        assertEquals(2, deleted);
        assertFalse(oldest.exists());
        assertFalse(middle.exists());
        assertTrue(newest.exists());
        // Enough space: nothing is touched.
        assertEquals(0, handler.enforceInternalCap(reg, now, () -> 5_000, 1_000, 10));
    }

    /**
     * Counts how many of the given files still exist; the free-space supplier above uses it to
     * tell how many deletions have happened.
     */
    private static int countFiles(File... files) {
        int n = 0;
        for (File f : files) if (f.exists()) n++;
        return n;
    }

    @Test
    public void moveOneFallsBackToCopyAndReplacesAnOlderCopyOnTheCard() throws Exception {
        File src = file(tmp.getRoot() + "/in/v.mp4", "new video", 0);
        File dstDir = tmp.newFolder("card");
        // A stale file of the same name already sits at the destination and must be overwritten.
        file(dstDir + "/v.mp4", "stale", 0);
        // Rename always reports failure, so moveOne has to copy the content and then delete the
        // source.
        StorageTieringHandler.renameOp = (a, b) -> false;

        assertEquals(StorageTieringHandler.MoveOutcome.MOVED, StorageTieringHandler.moveOne(src, dstDir));
        assertFalse(src.exists());
        assertEquals("new video", new String(Files.readAllBytes(new File(dstDir, "v.mp4").toPath()),
                StandardCharsets.UTF_8));
        // No temporary file named after the target with .tiering.tmp may be left behind after a
        // successful copy.
        assertFalse(new File(dstDir, "v.mp4.tiering.tmp").exists());
        // A source that went away is skipped.
        assertEquals(StorageTieringHandler.MoveOutcome.SKIPPED, StorageTieringHandler.moveOne(src, dstDir));
    }
}
