package com.caltevex.smartrecycling.handler;

import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.utils.FileUtil;
import caltevex.smartrecycling.base.utils.SdcardUtil;

/**
 * Two-tier storage tiering.
 *
 * <p>The cache subfolders (ai-testcases, ai-barcodetestcases,
 * logback/archive, transaction_video) accumulate forensic material. This
 * handler:
 * <ul>
 *   <li>moves files older than the configured age to the matching mirror
 *       folder on the TF card, and</li>
 *   <li>never runs the internal partition to zero — if free space drops below
 *       the critical floor, deletes the OLDEST managed files first until it is
 *       restored, logging what was sacrificed.</li>
 * </ul>
 *
 * <p><b>TF-only contract.</b> If no writable TF card is present the migration
 * pass is a clean no-op.
 *
 * <p><b>Triggers</b> (checked on each heartbeat):
 * <ol>
 *   <li><b>Brick guard.</b> If internal free space drops below
 *       {@link #internalFreeCriticalBytes}, the oldest managed files are
 *       deleted (bounded per pass) until the floor is restored.</li>
 *   <li><b>Migrate</b> when TF is healthy and either
 *       {@link #minPassIntervalMillis} has elapsed or internal free space is
 *       below {@link #internalFreeMinBytes} — eligible files are MOVED to the
 *       matching TF subfolder, preserving the relative layout.</li>
 * </ol>
 * The registry is built per-pass from {@link #buildRegistry()}.
 *
 * <p><b>Concurrency.</b> All walks + migration run on a dedicated single-thread
 * {@code passExecutor}; the heartbeat caller only enqueues. A second trigger
 * while a pass is in flight is dropped. The brick guard runs FIRST within a
 * pass.
 */
public class StorageTieringHandler {

    /** Default recency window — assets younger than this stay internal. 2 h. */
    static final long DEFAULT_AGE_MILLIS = 2L * 60L * 60L * 1000L;

    /** Faster migration window for {@code transaction_video}: migrate after 15 min. */
    static final long VIDEO_AGE_MILLIS = 15L * 60L * 1000L;

    /** Hard floor on any age gate (accidentally-low config is clamped up). */
    static final long MIN_AGE_FLOOR_MILLIS = 60L * 1000L;

    /** Hard floor on the pass interval (accidentally-low config is clamped up). */
    static final long MIN_PASS_INTERVAL_FLOOR_MILLIS = 60L * 1000L;

    /** Hard floor on free-space thresholds. */
    static final long MIN_FREE_FLOOR_BYTES = 64L * 1024L * 1024L; // 64 MiB

    /** Hard floor on per-file timeout (accidentally-low config is clamped up). */
    static final long MIN_TIMEOUT_FLOOR_MILLIS = 1000L;

    /**
     * Default minimum interval between cold-tier migration passes.
     * {@code DevConfig.storageTiering.minPassIntervalMillis} seeds the live value.
     */
    static final long MIN_PASS_INTERVAL_MILLIS = 20L * 60L * 1000L; // 20 min

    /**
     * Internal free floor (at least 64 MiB). Below this a migration pass is due
     * even if the min-interval has not elapsed. Default 2048 MiB.
     */
    static final long INTERNAL_FREE_MIN_BYTES = 2048L * 1024L * 1024L;

    /**
     * Internal BRICK-GUARD floor (at least 64 MiB; never higher than
     * {@link #internalFreeMinBytes}). Checked EVERY heartbeat — regardless of
     * the migration interval throttle — and when breached the handler deletes
     * the oldest managed files. Default 512 MiB.
     */
    static final long INTERNAL_FREE_CRITICAL_BYTES = 512L * 1024L * 1024L;

    /**
     * Default per-file move wall-clock budget. A move exceeding it counts as
     * failed. Overrideable per dir via {@link ManagedDir#perFileTimeoutMillis};
     * live config is {@code DevConfig.storageTiering.perFileTimeoutMillis}.
     */
    static final long PER_FILE_TIMEOUT_MILLIS = 10L * 1000L;

    /**
     * Default per-file timeout for {@code transaction_video} (large MP4 files).
     * Live value is overridable via {@code DevConfig.storageTiering.videoTimeoutMillis}
     * (clamped to the 1 s floor).
     */
    static final long VIDEO_TIMEOUT_MILLIS = 60L * 1000L;

    /** Per-pass MOVE budget. A pass that uses it up leaves the rest for the next pass. */
    static final int MAX_FILES_PER_PASS = 500;

    /** Per-pass prune cap for the brick guard; the next pass finishes the job. */
    static final int MAX_PRUNE_PER_PASS = 1000;

    /** Default number of {@code renameTo} attempts before the copy fallback. */
    static final int RENAME_MAX_ATTEMPTS = 3;

    /** Default backoff (ms) between {@code renameTo} attempts. */
    static final long RENAME_RETRY_BACKOFF_MILLIS = 50L;

    /** Suffix for the move temp file (copy staging). */
    private static final String TMP_SUFFIX = ".tiering.tmp";

    /** User-tunable live values (mirrored from DevConfig.StorageTiering). */
    volatile long defaultAgeMillis = DEFAULT_AGE_MILLIS;
    /** Per-dir-kind age for transaction_video (faster than the 2 h default). */
    volatile long videoAgeMillis = VIDEO_AGE_MILLIS;
    /** Per-pass migration cadence (overrides {@link #MIN_PASS_INTERVAL_MILLIS}). */
    volatile long minPassIntervalMillis = MIN_PASS_INTERVAL_MILLIS;
    /**
     * Migration floor. A reading below this starts a pass even inside the cadence interval.
     */
    volatile long internalFreeMinBytes = INTERNAL_FREE_MIN_BYTES;
    /**
     * Brick-guard floor, always at most internalFreeMinBytes after applyConfig.
     */
    volatile long internalFreeCriticalBytes = INTERNAL_FREE_CRITICAL_BYTES;
    /**
     * Per-file move timeout for the non-video directories.
     */
    volatile long perFileTimeoutMillis = PER_FILE_TIMEOUT_MILLIS;
    /** Per-dir-kind timeout for transaction_video (higher; large MP4 files). */
    volatile long videoTimeoutMillis = VIDEO_TIMEOUT_MILLIS;

    /** True while a posted pass is queued or running; guards against re-entry. */
    private volatile boolean passInFlight = false;

    /** Checks TF health; injectable so tests can simulate an absent/detached card. */
    BooleanSupplier tfHealthy = () -> StoragePaths.TF_CARD_DIR != null
            && FileUtil.isSdcardWritable(StoragePaths.TF_CARD_DIR);

    /** Single worker for the whole pass (walks + migration). */
    private final ExecutorService passExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "storage-tiering");
        // Daemon threads do not keep the JVM alive, so a pass still running at exit is abandoned.
        t.setDaemon(true);
        // Lowest priority so background I/O does not contend with other threads.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Dedicated executor for individual file moves. Kept separate from
     * {@link #passExecutor} so the pass thread can bound a stalling move
     * without itself being blocked.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "storage-tiering-io");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Last pass wall-clock — gates the cadence trigger. */
    private long lastPassMillis = 0L;

    /**
     * The instance is created on first getInstance call, and class initialisation makes that
     * creation thread-safe.
     */
    private static final class Holder {
        static final StorageTieringHandler INSTANCE = new StorageTieringHandler();
    }

    public static StorageTieringHandler getInstance() {
        return Holder.INSTANCE;
    }

    private StorageTieringHandler() {
    }

    /** Apply the live tiering values from DevConfig, clamping each to its floor. */
    public void applyConfig(DevConfigEntity.StorageTiering cfg) {
        // A null config keeps every current value and logs nothing.
        if (cfg == null) return;
        if (cfg.getAgeMillis() != null) {
            // A value below the floor is raised, not rejected. For example, a configured 0 becomes
            // 60,000 ms.
            defaultAgeMillis = Math.max(MIN_AGE_FLOOR_MILLIS, cfg.getAgeMillis().longValue());
        }
        if (cfg.getVideoAgeMillis() != null) {
            videoAgeMillis = Math.max(MIN_AGE_FLOOR_MILLIS, cfg.getVideoAgeMillis().longValue());
        }
        if (cfg.getMinPassIntervalMillis() != null) {
            minPassIntervalMillis = Math.max(MIN_PASS_INTERVAL_FLOOR_MILLIS,
                    cfg.getMinPassIntervalMillis().longValue());
        }
        if (cfg.getInternalFreeMinBytes() != null) {
            internalFreeMinBytes = Math.max(MIN_FREE_FLOOR_BYTES, cfg.getInternalFreeMinBytes().longValue());
        }
        if (cfg.getInternalFreeCriticalBytes() != null) {
            internalFreeCriticalBytes = Math.max(MIN_FREE_FLOOR_BYTES,
                    cfg.getInternalFreeCriticalBytes().longValue());
        }
        // The critical floor can never sit above the migration floor.
        if (internalFreeCriticalBytes > internalFreeMinBytes) {
            // The clamp runs on every applyConfig, whichever field changed. For example, freeMin
            // 256 MiB with the default critical 512 MiB leaves critical at 256 MiB.
            internalFreeCriticalBytes = internalFreeMinBytes;
        }
        if (cfg.getPerFileTimeoutMillis() != null) {
            perFileTimeoutMillis = Math.max(MIN_TIMEOUT_FLOOR_MILLIS, cfg.getPerFileTimeoutMillis().longValue());
        }
        if (cfg.getVideoTimeoutMillis() != null) {
            videoTimeoutMillis = Math.max(MIN_TIMEOUT_FLOOR_MILLIS, cfg.getVideoTimeoutMillis().longValue());
        }
        DataLog.get().i("[StorageTieringHandler.applyConfig] age=" + defaultAgeMillis
                + " videoAge=" + videoAgeMillis
                + " passInterval=" + minPassIntervalMillis
                + " freeMin=" + internalFreeMinBytes
                + " freeCritical=" + internalFreeCriticalBytes
                + " timeout=" + perFileTimeoutMillis
                + " videoTimeout=" + videoTimeoutMillis);
    }

    /**
     * Hand a registered managed directory to the registry. {@code tfRoot}
     * is under {@link StoragePaths#getTfMirrorRoot()} (or
     * {@link StoragePaths#BASE_CACHE_DIR} as a fallback).
     *
     * <p>{@code perFileTimeoutMillis} overrides the
     * {@link #PER_FILE_TIMEOUT_MILLIS} default for this dir — large-file dirs
     * like {@code transaction_video} can pass a higher value.
     */
    public static final class ManagedDir {
        /** Internal cache root (e.g. {@code StoragePaths.AI_AUTO_TESTS}). */
        final File internalRoot;
        /** matching TF-side root (e.g. {@code <tfMirrorRoot>/logger/ai-testcases}). */
        final File tfRoot;
        /** Age gate for files under this root. */
        final long ageMillis;
        /** Per-file timeout for this root's moves (large-file dirs can exceed the default). */
        final long perFileTimeoutMillis;

        public ManagedDir(File internalRoot, File tfRoot, long ageMillis) {
            // This overload uses the constant default, not the live perFileTimeoutMillis.
            this(internalRoot, tfRoot, ageMillis, PER_FILE_TIMEOUT_MILLIS);
        }

        public ManagedDir(File internalRoot, File tfRoot, long ageMillis, long perFileTimeoutMillis) {
            this.internalRoot = internalRoot;
            this.tfRoot = tfRoot;
            this.ageMillis = ageMillis;
            this.perFileTimeoutMillis = perFileTimeoutMillis;
        }
    }

    /** Build (fresh, per pass) the list of currently-managed directories. */
    List<ManagedDir> buildRegistry() {
        List<ManagedDir> out = new ArrayList<>();
        // With no mirror root, moves land under BASE_CACHE_DIR, but runPass still requires a
        // healthy TF card.
        String tfRootStr = StoragePaths.getTfMirrorRoot();
        if (tfRootStr == null) {
            // No TF mirror root — fall back to the base cache dir.
            tfRootStr = StoragePaths.BASE_CACHE_DIR;
        }
        // Values are read fresh on every pass, so applyConfig changes take effect on the next
        // pass.
        out.add(new ManagedDir(
                new File(StoragePaths.AI_AUTO_TESTS),
                new File(tfRootStr + "/logger/ai-testcases"),
                defaultAgeMillis,
                perFileTimeoutMillis));
        out.add(new ManagedDir(
                new File(StoragePaths.AI_BARCODE_TESTS),
                new File(tfRootStr + "/logger/ai-barcodetestcases"),
                defaultAgeMillis,
                perFileTimeoutMillis));
        out.add(new ManagedDir(
                new File(StoragePaths.LOGBACK + "/archive"),
                new File(tfRootStr + "/logger/logback/archive"),
                defaultAgeMillis,
                perFileTimeoutMillis));
        // transaction_video: short age gate + long per-file timeout.
        out.add(new ManagedDir(
                new File(StoragePaths.TRANSACTION_VIDEO),
                new File(tfRootStr + "/transaction_video"),
                videoAgeMillis,
                videoTimeoutMillis));
        return out;
    }

    /**
     * Entry point — called on each heartbeat. Cheap on the caller path; the
     * heavy walk work is posted to {@link #passExecutor} behind the
     * {@code passInFlight} latch.
     *
     * <p>Two independent triggers:
     * <ol>
     *   <li>Brick guard: internal free below {@link #internalFreeCriticalBytes}
     *       ⇒ delete oldest managed files immediately, regardless of the
     *       pass interval.</li>
     *   <li>Migration: TF is healthy AND either the {@link #minPassIntervalMillis}
     *       throttle has elapsed OR internal free is below
     *       {@link #internalFreeMinBytes} ⇒ run one pass.</li>
     * </ol>
     */
    public void onHeartbeat() {
        try {
            long now = System.currentTimeMillis();
            long avail = SdcardUtil.getAvailableInternalMemorySize();
            onHeartbeat(now, avail);
        } catch (Throwable t) {
            // Never let an I/O error kill the surrounding heartbeat tick.
            DataLog.get().w("[StorageTieringHandler.onHeartbeat] " + t);
        }
    }

    /** Test seam: heartbeat with an injected clock + free-space reading. */
    void onHeartbeat(long nowMillis, long internalAvail) {
        if (passInFlight) {
            return;
        }
        // Brick guard: fires on every beat regardless of cadence.
        boolean criticallyLow = internalAvail >= 0 && internalAvail < internalFreeCriticalBytes;
        // Migrate: when the interval elapsed or internal is below the floor, and TF is healthy.
        boolean intervalElapsed = (nowMillis - lastPassMillis) >= minPassIntervalMillis;
        // A negative free-space reading makes neither floor fire, so with an unreadable size only
        // the interval trigger can start a pass and the brick guard stays idle.
        boolean internalLow = internalAvail >= 0 && internalAvail < internalFreeMinBytes;
        // TF health gates migration only; the brick guard runs even with no card present.
        boolean dueToMigrate = tfHealthy.getAsBoolean() && (intervalElapsed || internalLow);
        if (!criticallyLow && !dueToMigrate) {
            return; // nothing to do this beat
        }
        // The cadence clock is reset even when only the brick guard fired, so a critical-only pass
        // also postpones the next interval-triggered migration by a full minPassIntervalMillis.
        lastPassMillis = nowMillis;
        passInFlight = true;
        final boolean runCritical = criticallyLow;
        final boolean runMigrate = dueToMigrate;
        passExecutor.execute(() -> {
            try {
                List<ManagedDir> reg = buildRegistry();
                // Brick guard FIRST: delete the oldest managed files right now.
                if (runCritical) {
                    // Free space is re-read live here rather than using the heartbeat reading,
                    // since it may have changed while the pass was queued.
                    int pruned = enforceInternalCap(reg, System.currentTimeMillis(),
                            SdcardUtil::getAvailableInternalMemorySize,
                            internalFreeCriticalBytes, MAX_PRUNE_PER_PASS);
                    if (pruned > 0) {
                        DataLog.get().w("[StorageTieringHandler.onHeartbeat] brick-guard pruned "
                                + pruned + " oldest forensic files (internal critically low)");
                    }
                }
                // Move aged files to the TF card.
                if (runMigrate) {
                    int moved = runPass(reg, System.currentTimeMillis());
                    if (moved > 0) {
                        DataLog.get().i("[StorageTieringHandler.onHeartbeat] pass moved "
                                + moved + " files to cold tier");
                    }
                }
            } catch (Throwable t) {
                DataLog.get().w("[StorageTieringHandler.onHeartbeat] pass failed: " + t);
            } finally {
                // Cleared in finally, so a pass that throws still lets later heartbeats post new
                // passes.
                passInFlight = false;
            }
        });
    }

    /**
     * Walk the registered dirs, MOVE each old-enough file to its TF-side
     * mirror (then delete the source).
     *
     * <ul>
     *   <li><b>Per-file timeout.</b> Each move runs on {@link #ioExecutor} with a
     *       wall-clock budget; on overrun the move counts as failed and the pass
     *       aborts if the TF card has become unhealthy.</li>
     *   <li><b>Move budget.</b> At most {@link #MAX_FILES_PER_PASS} moves are
     *       started once a directory is fully listed.</li>
     * </ul>
     *
     * @return number of files migrated this pass
     */
    int runPass(List<ManagedDir> managed, long nowMillis) {
        if (managed == null || managed.isEmpty()) return 0;
        // Abort before any I/O when the cold tier is not writable.
        if (!tfHealthy.getAsBoolean()) return 0;
        int moved = 0;
        int failed = 0;
        int budget = MAX_FILES_PER_PASS;
        String lastFailed = null;
        for (ManagedDir md : managed) {
            if (budget <= 0) break; // per-pass move budget exhausted; next pass resumes.
            File internalDir = md.internalRoot;
            // A missing or null internal root is skipped silently; the other roots still run.
            if (internalDir == null || !internalDir.isDirectory()) continue;
            Deque<File> stack = new ArrayDeque<>();
            stack.push(internalDir);
            while (!stack.isEmpty() && budget > 0) {
                File dir = stack.pop();
                File[] kids = dir.listFiles();
                // A directory that cannot be listed is skipped without logging, and the walk
                // continues.
                if (kids == null) {
                    continue;
                }
                for (File f : kids) {
                    if (budget <= 0) break;
                    if (f.isDirectory()) {
                        stack.push(f);
                        continue;
                    }
                    // A null activeFile means no file is excluded by path; only the age gate
                    // applies.
                    if (!isEligible(f, md.ageMillis, nowMillis, null)) continue;
                    // Preserve the layout by mirroring the relative tail under the TF root.
                    File dstDir = mirrorDir(f.getParentFile(), internalDir, md.tfRoot);
                    MoveOutcome out = moveOneWithTimeout(f, dstDir, md.perFileTimeoutMillis);
                    // Only MOVED consumes budget. Failed or skipped files leave the budget
                    // untouched.
                    if (out == MoveOutcome.MOVED) {
                        moved++;
                        budget--;
                    } else if (out == MoveOutcome.FAILED) {
                        failed++;
                        lastFailed = f.getName();
                        // Re-probe cold-tier health after each failure; if it just
                        // flipped to unhealthy, abort the pass with a visible reason.
                        if (!tfHealthy.getAsBoolean()) {
                            DataLog.get().w("[StorageTieringHandler.runPass] aborting pass — cold tier unhealthy"
                                    + " (moved=" + moved + " failed=" + failed + ")");
                            // An aborted pass returns early and skips the summary warning below.
                            return moved;
                        }
                    }
                }
            }
        }
        if (failed > 0) {
            DataLog.get().w("[StorageTieringHandler.runPass] pass complete: moved=" + moved
                    + " failed=" + failed + " (cold tier rejecting publishes; e.g. " + lastFailed + ")");
        }
        return moved;
    }

    /**
     * Brick guard: while free space is below {@code minFreeBytes}, delete the
     * OLDEST files across all managed internal dirs until the floor is restored
     * (or nothing remains). Bounded by {@code maxDeletes}.
     *
     * <p>Ordering is mtime ascending (oldest first). Free space is re-read
     * before each delete; the loop stops as soon as space is restored.
     *
     * @return total deleted
     */
    int enforceInternalCap(List<ManagedDir> managed, long nowMillis,
                           LongSupplier freeSupplier, long minFreeBytes, int maxDeletes) {
        if (managed == null || managed.isEmpty()) return 0;
        // Cheap short-circuit: most passes don't need to enumerate files at all.
        if (freeSupplier.getAsLong() >= minFreeBytes) return 0;

        List<File> candidates = new ArrayList<>();
        for (ManagedDir md : managed) {
            collectAllFiles(md.internalRoot, candidates);
        }
        // Oldest first, by each file's mtime read once, so the order holds while files change.
        Map<File, Long> modified = new HashMap<>();
        for (File f : candidates) modified.put(f, f.lastModified());
        candidates.sort(Comparator.comparingLong(modified::get));

        int deleted = 0;
        for (File f : candidates) {
            // Re-check free per iteration: freeing a handful of files may
            // already restore the floor.
            if (deleted >= maxDeletes) break;
            // Free space is re-read live each time, so the loop stops as soon as the floor is met.
            // For example, at a 512 MiB floor with 500 MiB free, deleting one 20 MiB file ends the
            // loop.
            if (freeSupplier.getAsLong() >= minFreeBytes) break;
            // The brick guard has no age gate, so once older files run out it deletes recent ones
            // too; only mtime order protects the newest.
            if (f.delete()) {
                deleted++;
            } else {
                // Could not delete (locked, perms) — log and move on.
                DataLog.get().w("[StorageTieringHandler.enforceInternalCap] could not delete " + f);
            }
        }
        return deleted;
    }

    /** Collect every regular file under {@code root} into {@code out}. */
    private static void collectAllFiles(File root, List<File> out) {
        if (root == null || !root.isDirectory()) return;
        Deque<File> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            File dir = stack.pop();
            File[] kids = dir.listFiles();
            if (kids == null) continue;
            for (File k : kids) {
                if (k.isDirectory()) stack.push(k);
                else if (k.isFile()) out.add(k);
            }
        }
    }

    /** Map a source dir under {@code internalRoot} to the matching TF dir. */
    static File mirrorDir(File srcDir, File internalRoot, File tfRoot) {
        String srcAbs = srcDir.getAbsolutePath();
        String rootAbs = internalRoot.getAbsolutePath();
        // A source outside the root by string prefix maps flat onto tfRoot.
        String tail = srcAbs.startsWith(rootAbs)
                ? srcAbs.substring(rootAbs.length())
                : "";
        if (tail.isEmpty()) return tfRoot;
        return new File(tfRoot, tail);
    }

    /**
     * Run {@link #moveOne} on {@link #ioExecutor} with a {@code perFileTimeoutMillis}
     * wall-clock budget. A move that doesn't finish in time is cancelled and
     * reported as failed.
     */
    MoveOutcome moveOneWithTimeout(File src, File dstDir, long perFileTimeoutMillis) {
        // ioExecutor has a single thread, so a move still running after its timeout delays the
        // next submitted move, and that wait counts against the next file's budget.
        Future<MoveOutcome> fut = ioExecutor.submit(() -> moveOne(src, dstDir));
        try {
            return fut.get(perFileTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // cancel(true) interrupts the io thread. The interruptible FileChannel then throws
            // ClosedByInterruptException, which moveOne catches by deleting tmp.
            fut.cancel(true);
            DataLog.get().w("[StorageTieringHandler.moveOneWithTimeout] timeout moving "
                    + src.getName() + " — cold tier stalling");
            // FAILED (not SKIPPED) so the pass re-probes TF health and can abort.
            return MoveOutcome.FAILED;
        } catch (Exception e) {
            // An ExecutionException wrapping an unchecked error from moveOne, or an
            // InterruptedException, lands here as FAILED. No temp file cleanup happens on this
            // path.
            DataLog.get().w("[StorageTieringHandler.moveOneWithTimeout] " + e);
            return MoveOutcome.FAILED;
        }
    }

    /**
     * A file is eligible only if it is a regular file, is not {@code activeFile},
     * and is at least {@code defaultAge} old.
     */
    public static boolean isEligible(File file, long defaultAge, long nowMillis,
                                     File activeFile) {
        if (file == null || !file.isFile()) return false;
        if (activeFile != null
                && file.getAbsolutePath().equals(activeFile.getAbsolutePath())) return false;
        long lm = file.lastModified();
        // The comparison is inclusive. With a 2 h gate (7,200,000 ms), a file modified exactly
        // that long ago is eligible, and a file with an mtime in the future never is.
        return (nowMillis - lm) >= defaultAge;
    }

    /**
     * Move {@code src} into {@code dstDir}: copy to a temp file, verify its
     * length, publish it under the final name, verify again, then delete the
     * source.
     */
    public static MoveOutcome moveOne(File src, File dstDir) {
        // A source that vanished since eligibility was checked yields SKIPPED. runPass neither
        // counts it nor re-probes TF health.
        if (!src.isFile()) return MoveOutcome.SKIPPED;
        // The length is captured before the copy. If the source is still growing, the temp length
        // check below fails, and the file stays internal until a later pass.
        long srcLen = src.length();
        File dst = new File(dstDir, src.getName());
        File tmp = new File(dstDir, src.getName() + TMP_SUFFIX);
        try {
            // The second exists() covers another thread creating the directory between the check
            // and mkdirs.
            if (!dstDir.exists() && !dstDir.mkdirs() && !dstDir.exists()) {
                DataLog.get().w("[StorageTieringHandler.moveOne] cannot create dstDir: " + dstDir);
                return MoveOutcome.FAILED;
            }
            // A temp file left by an earlier interrupted move is cleared first. If it cannot be
            // removed, the move fails rather than appending to it.
            if (tmp.exists() && !tmp.delete()) {
                DataLog.get().w("[StorageTieringHandler.moveOne] stale tmp not deletable: " + tmp);
                return MoveOutcome.FAILED;
            }
            copyWithFsync(src, tmp);
            // Example: srcLen 1,048,576 but tmp 1,040,000 means a short copy. The temp file is
            // dropped and the source is kept.
            if (tmp.length() != srcLen) {
                DataLog.get().w("[StorageTieringHandler.moveOne] size mismatch after copy src=" + srcLen
                        + " tmp=" + tmp.length() + " (" + src.getName() + ") — leaving source");
                tmp.delete();
                return MoveOutcome.FAILED;
            }
            // A same-named file already on TF is deleted before publishing. If publishing then
            // fails, TF holds neither copy, but the source is still kept.
            if (dst.exists() && !dst.delete()) {
                DataLog.get().w("[StorageTieringHandler.moveOne] existing dst not deletable: " + dst);
                tmp.delete();
                return MoveOutcome.FAILED;
            }
            if (!publishTmpToDst(tmp, dst, srcLen)) {
                DataLog.get().i("[StorageTieringHandler.moveOne] publish (rename+copy) failed for "
                        + src.getName() + " -> leaving source");
                tmp.delete();
                return MoveOutcome.FAILED;
            }
            // The source is removed only after the published file matches the pre-copy length. If
            // src.delete fails, the result is still MOVED, and a later pass copies the file again
            // over dst.
            if (dst.isFile() && dst.length() == srcLen) {
                if (!src.delete()) {
                    DataLog.get().w("[StorageTieringHandler.moveOne] source not deletable after move: " + src);
                }
                DataLog.get().i("[StorageTieringHandler.moveOne] moved " + src.getName()
                        + " (" + srcLen + " bytes) -> " + dstDir);
                return MoveOutcome.MOVED;
            }
            DataLog.get().w("[StorageTieringHandler.moveOne] dst verify failed (" + src.getName()
                    + ") — leaving source");
            return MoveOutcome.FAILED;
        } catch (IOException e) {
            DataLog.get().w("[StorageTieringHandler.moveOne] copy failed for " + src.getName() + ": " + e);
            tmp.delete();
            return MoveOutcome.FAILED;
        }
    }

    /**
     * Outcome of a single move attempt. SKIPPED is reserved for a source that
     * is no longer a regular file; FAILED is any mkdirs / write / rename /
     * verify failure or timeout.
     */
    public enum MoveOutcome { MOVED, SKIPPED, FAILED }

    /**
     * Seam so a unit test can force the {@code renameTo} primary to fail and
     * observe the copy+verify+delete fallback. Production uses
     * {@link File#renameTo}.
     */
    interface RenameOp {
        boolean rename(File src, File dst);
    }

    /** Production rename op (indirected through the seam so tests can stub it). */
    static RenameOp renameOp = (src, dst) -> src.renameTo(dst);

    /**
     * How many {@code renameTo} attempts to make before falling back to the
     * copy+verify path. Package-accessible for tests.
     */
    static int renameMaxAttempts = RENAME_MAX_ATTEMPTS;

    /** Flat retry backoff (ms) between rename attempts. */
    static long renameRetryBackoffMillis = RENAME_RETRY_BACKOFF_MILLIS;

    /**
     * Publish {@code tmp → dst}. Tries {@code renameTo} first, with a bounded
     * retry; if it keeps failing, falls back to copying {@code tmp} to
     * {@code dst} with a length verify. Returns {@code true} iff {@code dst}
     * was published ({@code expectedLength} bytes in the copy fallback).
     * {@code expectedLength} is the source's pre-copy length, captured by the
     * caller.
     */
    private static boolean publishTmpToDst(File tmp, File dst, long expectedLength) {
        // With renameMaxAttempts at or below zero, the loop is skipped and the copy fallback runs
        // at once. The defaults give 3 attempts and at most 2 sleeps, which is 100 ms of backoff.
        for (int attempt = 1; attempt <= renameMaxAttempts; attempt++) {
            if (renameOp.rename(tmp, dst)) return true;
            if (attempt < renameMaxAttempts && renameRetryBackoffMillis > 0) {
                try {
                    Thread.sleep(renameRetryBackoffMillis);
                } catch (InterruptedException e) {
                    // Restore the flag and stop retrying; go straight to the fallback.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Fallback: write dst directly from tmp and verify its length.
        try {
            // The caller deletes tmp when this returns false. tmp is removed here only when the
            // copy succeeded.
            if (dst.exists() && !dst.delete()) return false;
            copyWithFsync(tmp, dst);
            if (dst.isFile() && dst.length() == expectedLength) {
                tmp.delete();
                return true;
            }
            // Partial/mismatch dst — delete it so no truncated file keeps the final name.
            dst.delete();
        } catch (IOException e) {
            // Partial dst can linger; clean it up.
            dst.delete();
        }
        return false;
    }

    /** Copy src → dst with FileChannel.force(true) before close so a reboot
     *  right after the copy can never observe a length-truncated dst. */
    private static void copyWithFsync(File src, File dst) throws IOException {
        // FileOutputStream truncates any existing dst, so a rerun starts from an empty file.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            FileChannel fin = in.getChannel();
            FileChannel fout = out.getChannel();
            // The size is fixed when the source is opened, so bytes appended afterwards are not
            // copied.
            long total = fin.size();
            long pos = 0;
            while (pos < total) {
                long n = fout.transferFrom(fin, pos, total - pos);
                // A zero transfer stops the loop and leaves a short dst. The callers' length
                // checks are what catch this.
                if (n <= 0) break;
                pos += n;
            }
            // force(true) flushes both the data and the metadata, including the length, before the
            // streams close.
            fout.force(true);
        }
    }

    /** Test-only: run a migration pass directly on the calling thread. */
    int runPassForTest(List<ManagedDir> managed, long nowMillis) {
        // A null list becomes an empty one, so the result is 0 with no I/O.
        return runPass(managed == null ? Collections.<ManagedDir>emptyList() : managed, nowMillis);
    }
}
