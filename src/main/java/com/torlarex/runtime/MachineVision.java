package com.torlarex.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

import com.torlarex.domain.Logger;
import com.torlarex.domain.config.MachineTuning;
import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.HandFoundException;
import com.torlarex.domain.fraud.TooManyObjectsException;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;
import com.torlarex.logic.fraud.ContainerReference;
import com.torlarex.logic.fraud.FraudDetection;
import com.torlarex.logic.vision.ContainerSizing;
import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.rvmai.SdkVersion;
import com.torlarex.smartrecycling.aicamera.AiConfig;
import com.torlarex.smartrecycling.aicamera.AiFramePolicy;
import com.torlarex.smartrecycling.aicamera.camera.AiCameraHandler;
import com.torlarex.smartrecycling.aicamera.engine.AiInference;
import com.torlarex.smartrecycling.aicamera.engine.DetectionMapper;
import com.torlarex.smartrecycling.aicamera.engine.DetectionOverlay;
import com.torlarex.smartrecycling.algorithm.port.VisionPort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The shell side of {@link VisionPort}: owns the
 * camera that runs while a transaction is live, and turns what it sees into the events the
 * brain reacts to — the container's size and class first, then fraud once it is sized.
 *
 * <p>The frames come through {@link AiFramePolicy} as JPEGs. They are decoded on a dedicated
 * pool and handed to {@link AiInference#addFrame(Bitmap, long)}; what the pool cannot take
 * is dropped and counted.
 *
 * <p>Every judgement runs on {@link #judgeThread}: the detection callback is on the
 * engine's thread, and the state machines are not synchronised.
 */
public final class MachineVision implements VisionPort {

    /** entrance channel of the AI camera that feeds inference */
    private static final int INFERENCE_FEED = 3;

    /** detections allowed to wait for the judge thread; the rest are dropped */
    private static final int MAX_JUDGE_BACKLOG = 4;
    /**
     * Used only on the judge thread.
     */
    private final FraudDetection fraud = new FraudDetection();

    /** retry schedule when the camera never opens: keep trying, just less and less often,
     *  and say so in the log */
    private static final long FIRST_RESTART_MILLIS = 15_000L;
    private static final long MAX_RESTART_MILLIS = 5 * 60_000L;
    private final Consumer<String> log;
    private final Consumer<Event> events;
    private final ContainerSizing sizing;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** decode statistics are logged once per this many decoded frames */
    private static final int DECODE_STATS_EVERY = 30;

    /** single thread, every judgement is made here so the state machine needs no locks */
    private final ExecutorService judgeThread = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "vision-judge");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /** a stall must not turn into an invisible lag: only this many detections wait,
     *  the rest are dropped */
    private final AtomicInteger judgeBacklog = new AtomicInteger();

    /** the container's box from the last successful sizing — null until one has run */
    private volatile ContainerReference measuredBox;
    private volatile boolean watchingForFraud;
    private volatile SizeCalibrationRun calibrationRun;

    /** the video of this attempt, fed every judged frame while it is recording */
    private volatile TransactionVideo video;

    /** frames dropped un-decoded because the decode pool was saturated */
    private volatile long droppedBeforeDecode;

    private ComponentActivity host;
    private SurfaceView preview;
    private boolean cameraAttached;
    private boolean engineReady;
    private long restartDelayMillis = FIRST_RESTART_MILLIS;
    private final Runnable restart = this::restartNow;
    private ExecutorService decodePool;
    private volatile boolean inferencePaused;
    private boolean restartScheduled;
    private int previewStartAttempts;

    /** only every Nth camera frame is decoded and fed to inference; 1 takes every frame */
    private volatile int frameStride = 1;

    /** BitmapFactory inSampleSize: 1 decodes at full resolution, 2 at half and so on — a
     *  smaller bitmap decodes faster and lightens both the memory churn and the inference */
    private volatile int decodeSample = 1;
    private volatile boolean detecting;
    private volatile boolean classificationPending;
    private volatile boolean measuring;
    private volatile ContainerSizing.Result lastResult;
    /** progress is reported only when the right edge moved at least this far */
    private static final int RIGHT_EDGE_STEP_PX = 20;
    /** how far the container has got — not trusted for a verdict, only to show a number moving */
    private int lastReportedRightEdgePx;
    /** receives each judged frame with the detections drawn on */
    private volatile Consumer<Bitmap> detectionListener;

    private volatile long frames;
    /** detection callbacks received from the engine */
    private volatile long detections;
    /** decode attempts — flow diagnostics for a stuck camera */
    private volatile long decoded;
    /** decode cost, accumulated and reported once per {@link #DECODE_STATS_EVERY} */
    private long decodeNanos;
    private long decodeCount;
    private long decodeWindowCameraFrames;
    private long decodeWindowDropped;
    private long decodeWindowStartedAt = System.currentTimeMillis();

    /** empty frames in a row needed before the scene is reported empty */
    private static final int EMPTY_FRAMES_FOR_CLEAR = 5;
    private int emptyFrames;

    /** what was last reported about the scene, so it is said only when it changes;
     *  null until the first report of a cycle */
    private Boolean reportedObjectsInView;

    public MachineVision(Consumer<String> log, Consumer<Event> events) {
        this.log = log;
        this.events = events;
        this.sizing = new ContainerSizing(new CameraPerspektiveCorrection(),
                MachineTuning.aiWidthRatio, MachineTuning.aiHeightRatio,
                0.7f, log::accept);
    }

    /** The screen is ready: the camera can open now (see {@link #start()}). */
    public void attachPreview(ComponentActivity host, SurfaceView preview) {
        this.host = host;
        this.preview = preview;
        log.accept("[MachineVision.attachPreview] preview surface available");
        // Detection may have been asked for before the screen existed; the camera starts now.
        if (detecting) {
            start();
        }
    }

    /** The screen is going away: the SurfaceView dies with the Activity, so the camera
     *  must stop driving it first. */
    public void detachPreview() {
        // stop() still needs host to close the camera, so the fields are cleared only after it.
        stop();
        host = null;
        preview = null;
    }

    /** The host screen; null until a screen is attached and after it is detached. */
    public ComponentActivity previewHost() { return host; }

    public SurfaceView previewSurface() { return preview; }

    /** Whether detection has been asked for; the camera itself starts only through
     *  {@link #start()} once a screen is there. */
    public boolean isDetectionActive() { return detecting; }

    public long frameCount() { return frames; }
    public long detectionCount() { return detections; }

    /** Pause/resume inference to lighten the detection load; the camera keeps running. */
    public void setInferencePaused(boolean paused) {
        this.inferencePaused = paused;
        log.accept("[MachineVision.setInferencePaused] inference "
            + (paused ? "paused" : "running"));
    }

    public boolean isInferencePaused() { return inferencePaused; }

    /** Decode and feed inference only every Nth camera frame. */
    public void setFrameStride(int stride) {
        // Zero or negative values are treated as 1, so every frame is taken.
        this.frameStride = Math.max(1, stride);
    }

    /** Downscale the MJPEG while decoding (1 = full size). */
    public void setDecodeSample(int sample) {
        // Values below 1 decode at full size.
        this.decodeSample = Math.max(1, sample);
    }
    public long decodedCount() { return decoded; }

    /** Frames dropped un-decoded because the decode pool was saturated. */
    public long droppedCount() { return droppedBeforeDecode; }

    /** @return the detector build and SDK version in use, null if the SDK cannot say. */
    public String describeDetector() {
        StringBuilder model = new StringBuilder("2026.7.15_1850 · librvmai ");
        try {
            // Only the prefix is removed; the rest of the SDK's version name is kept as it is.
            model.append(SdkVersion.getVersionName().replace("RVM_librvmai_", ""));
            if (AiConfig.isParallelInference()) {
                model.append(" · parallel");
            }
        } catch (Throwable sdkNotReadable) {
            // The native library can fail to load; a missing line is right, a crash is not.
            return null;
        }
        return model.toString();
    }

    /** Apply the inference thread count and mode to the detector. */
    public void applyInference(int threads, boolean parallel) {
        try {
            AiConfig.setParallelInference(parallel);
            AiInference.getInstance().applyInferenceThreads(threads);
            log.accept("[MachineVision.applyInference] " + threads + " thread(s)"
                + (parallel ? ", parallel" : ""));
        } catch (Throwable notApplied) {
            log.accept("[MachineVision.applyInference] could not apply: " + notApplied);
        }
    }

    void setVideoRecorder(TransactionVideo tape) {
        this.video = tape;
    }

    /** The calibration run is fed every judged frame while it is running. */
    void setCalibrationRun(SizeCalibrationRun run) {
        this.calibrationRun = run;
    }

    /** Receives each judged frame with the detections drawn on; {@code null} stops it. */
    public void setDetectionListener(Consumer<Bitmap> listener) {
        this.detectionListener = listener;
    }

    @Override
    public void setDetectionActive(boolean active) {
        this.detecting = active;
        // a new cycle starts with a clean in-view state: the previous cycle may
        // have ended with the empty-frame counter still climbing towards clear
        resetScene();
        if (active) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void startClassification() {
        onJudgeThread(() -> {
            // A final result is answered again at once. Otherwise the answer is left to judge(),
            // which gives it when sizing becomes final. Measuring starts with no limits only if
            // the screen has not started it already.
            ContainerSizing.Result settled = lastResult;
            if (settled != null && settled.isFinal()) {
                answerClassification(settled);     // it is already known — say so again
                return;
            }
            classificationPending = true;
            if (!measuring) {                      // the screen never asked for a measurement
                startMeasuring(ContainerSizing.Limits.NONE);
            }
        });
    }

    @Override
    public void stopSizeMeasurement() {
        onJudgeThread(() -> {
            if (!measuring) return;
            measuring = false;
            classificationPending = false;
            log.accept("[MachineVision.stopSizeMeasurement] the attempt is over, measuring stopped");
        });
    }

    /**
     * Run a piece of judge work on the vision thread. A rejected {@code execute} on a
     * shut-down or saturated executor must not throw into the caller, and neither may the work.
     */
    private void onJudgeThread(Runnable work) {
        try {
            judgeThread.execute(() -> {
                try {
                    work.run();
                } catch (Throwable throwable) {
                    log.accept("[MachineVision.onJudgeThread] failed: " + throwable);
                }
            });
        } catch (Throwable throwable) {
            log.accept("[MachineVision.onJudgeThread] not accepted: " + throwable);
        }
    }

    @Override
    public void startSizeMeasurement() {
        startSizeMeasurement(0, 0, 0, 0);
    }

    @Override
    public void startSizeMeasurement(int left, int top, int right, int bottom) {
        // the search limits are passed on to the judge thread, not kept on a field
        startMeasuring(
                new ContainerSizing.Limits(left, top, right, bottom));
    }

    private void startMeasuring(ContainerSizing.Limits limits) {
        onJudgeThread(() -> {
            // Cleared on the judge thread before sizing starts, so a startClassification queued
            // behind this cannot repeat the previous attempt's answer.
            lastResult = null;            // a previous answer must not be repeated
            sizing.start(limits);
            measuring = true;
        });
    }

    private void judge(List<Detection> detections) {
        reportHowFarItHasCome(detections);
        if (!measuring) return;
        ContainerSizing.Result result = sizing.onFrame(detections);
        if (!result.isFinal()) return;
        // From a final result on, sizing gets no more frames. The result is kept so
        // startClassification can answer again.
        measuring = false;
        lastResult = result;
        if (result.outcome == ContainerSizing.Outcome.SIZED) {
            events.accept(new InputEvent.VisionSized(result.dimension.getWidth(), result.dimension.getHeight()));
            // Only a SIZED outcome replaces the box. Other outcomes leave the previous box in
            // place, and a SIZED result without pixels clears it.
            measuredBox = result.boxPixels == null ? null : new ContainerReference(
                result.boxPixels[0], result.boxPixels[1], result.boxPixels[2], result.boxPixels[3]);
        }
        if (classificationPending) {
            classificationPending = false;
            answerClassification(result);
        }
    }

    /** Where the widest non-hand object has got — a number, never a decision, reported
     *  only in {@link #RIGHT_EDGE_STEP_PX} steps. */
    private void reportHowFarItHasCome(List<Detection> detections) {
        int rightEdge = 0;
        int widest = 0;
        for (Detection detection : detections) {
            if ("hand".equals(detection.getClassName())) continue;
            if (detection.getWidth() > widest) {
                widest = detection.getWidth();
                rightEdge = detection.getRight();
            }
        }
        // Zero means no non-hand detection was found. A move is reported only once it reaches 20
        // px either way: with 100 reported last, 115 is skipped and 121 is sent.
        if (rightEdge == 0 || Math.abs(rightEdge - lastReportedRightEdgePx) < RIGHT_EDGE_STEP_PX) return;
        lastReportedRightEdgePx = rightEdge;
        events.accept(new InputEvent.VisionProgress(rightEdge));
    }

    private void answerClassification(ContainerSizing.Result result) {
        // Material is derived from the class name even when nothing was sized. An unmatched class
        // gives UNKNOWN.
        final boolean recognized =
            result.outcome == ContainerSizing.Outcome.SIZED;
        Material material = materialOf(result.className);
        if (!recognized) {
            log.accept("[MachineVision.answerClassification] no container: " + result.outcome);
        }
        events.accept(new InputEvent.VisionClassified(recognized, material));
    }

    private static Material materialOf(String className) {
        if ("can".equals(className)) {
            return Material.ALUMINIUM;
        }
        if ("bottle".equals(className)) {
            return Material.PLASTIC;
        }
        return Material.UNKNOWN;
    }

    @Override
    public void startFraudTracking() {
        onJudgeThread(this::beginFraudTracking);
    }

    /** Once the container is sized, watch it through the door: a hand reaching in, a second
     *  container, or a container that does not move as it should. */
    private void beginFraudTracking() {
        fraud.setLogger(new Logger() {
            @Override public void i(String message) { log.accept(message); }
            @Override public void w(String message) { log.accept(message); }
            @Override public void e(String message) { log.accept(message); }
            @Override public void e(String message, Throwable throwable) {
                log.accept(message + " " + throwable);
            }
            @Override public void d(String message) { }
        });
        // measuredBox is null when no sizing has succeeded; it is passed on as it is.
        fraud.startFraudDetection(measuredBox, null);
        watchingForFraud = true;
        log.accept("[MachineVision.startFraudTracking] watching the container through the door");
    }

    @Override
    public void stopFraudTracking() {
        onJudgeThread(this::endFraudTracking);
    }

    /** The watch ends and nothing was seen: the verdict is clean. */
    private void endFraudTracking() {
        // A fraud verdict already cleared this flag, so a later stop sends no second, clean
        // verdict: each watch ends in exactly one verdict.
        if (!watchingForFraud) return;
        watchingForFraud = false;
        fraud.stopFraudDetection();
        log.accept("[MachineVision.stopFraudTracking] nothing seen — clean");
        events.accept(new InputEvent.FraudVerdict(false, "clean"));
    }

    /**
     * The photo-eyes' states: a container that never reached the last photo-eye is reported
     * as fraud. Only while {@link #watchingForFraud}.
     */
    @Override
    public void reportPhotoEyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
        // judge thread: the fraud rules are not thread-safe
        onJudgeThread(() -> {
            if (!watchingForFraud) return;
            try {
                if (fraud.addEyeLightHistory(eye1, eye2, eye3, eye4)) {
                    reportFraud("the container never reached the last photo-eye",
                        InputEvent.FraudVerdict.Kind.MOVEMENT);
                }
            } catch (Throwable rule) {
                log.accept("[MachineVision.reportPhotoEyes] the eye-4 rule failed: " + rule);
            }
        });
    }

    /**
     * Something is, or is not, in front of the camera. Occupied is reported at once, empty
     * only after {@link #EMPTY_FRAMES_FOR_CLEAR} empty frames in a row, and each only when
     * it changes.
     */
    private synchronized void reportScene(boolean lensNotEmpty) {
        boolean changed;
        boolean sendAsOccupied;
        if (lensNotEmpty) {
            emptyFrames = 0;
            // A null-safe check on the three states: null (nothing said yet), TRUE and FALSE.
            if (Boolean.TRUE.equals(reportedObjectsInView)) {
                return;                                // still occupied, nothing to say
            }
            reportedObjectsInView = true;
            changed = true;
            sendAsOccupied = true;
        } else {
            // With a scene reported occupied, four empty frames say nothing and the fifth reports
            // empty; later empty frames stay silent because FALSE is already reported. A single
            // occupied frame resets the count. At cycle start (null), empty is likewise reported
            // only after five frames.
            changed = ++emptyFrames >= EMPTY_FRAMES_FOR_CLEAR
                    && !Boolean.FALSE.equals(reportedObjectsInView);
            sendAsOccupied = false;
            if (changed) {
                reportedObjectsInView = false;             // emptiness needs evidence — one frame means nothing
            }
        }
        if (changed) {
            events.accept(new InputEvent.VisionScene(sendAsOccupied));
        }
    }

    /** Forget the lens contents: a fresh cycle starts with nothing reported yet. */
    private synchronized void resetScene() {
        emptyFrames = 0;
        reportedObjectsInView = null;
    }

    private void watch(List<Detection> detections) {
        if (!watchingForFraud) return;
        try {
            fraud.processNewFrame(detections);
        } catch (HandFoundException grabbedAfter) {
            reportFraud("a hand reached in", InputEvent.FraudVerdict.Kind.HAND);
        } catch (TooManyObjectsException twoContainers) {
            reportFraud("more than one container", InputEvent.FraudVerdict.Kind.SECOND_CONTAINER);
        } catch (FraudException finalState) {
            reportFraud("the container did not move as it should", InputEvent.FraudVerdict.Kind.MOVEMENT);
        } catch (Throwable bug) {
            // a rule gone wrong must not end the attempt
            log.accept("[MachineVision.watch] the fraud rules failed: " + bug);
        }
    }

    private void reportFraud(String reason, InputEvent.FraudVerdict.Kind kind) {
        // Cleared first, so frames and photo-eye reports already queued behind this are ignored.
        watchingForFraud = false;
        fraud.stopFraudDetection();
        log.accept("[MachineVision.watch] FRAUD: " + reason);
        events.accept(new InputEvent.FraudVerdict(true, reason, kind));
    }

    private synchronized void start() {
        if (host == null || preview == null) {
            // Detection can ask for the camera before a screen exists or after the
            // screen went away: there is no SurfaceView to drive, so create no
            // camera and say so. attachPreview starts it once a screen is there.
            log.accept("[MachineVision.start] no preview surface yet — the camera waits for the screen");
            return;
        }
        // A non-null decodePool is what marks the camera as running: start, stop, restartNow and
        // the preview check all key off it.
        if (decodePool != null) return;                      // already running
        // two decode threads and a queue of two; a full queue drops the frame and counts it
        decodePool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2),
            work -> {
                Thread thread = new Thread(work, "vision-mjpeg-decode");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            },
            (work, pool) -> droppedBeforeDecode++);
        // Installed before the engine and camera start. shutdownPool uninstalls it on every
        // failure path and on stop.
        installFramePolicy();
        try {
            // The engine is initialised once per instance and the camera object is created once.
            // Later starts only reopen the camera.
            if (!engineReady) {
                AiInference.getInstance().init(host);
                engineReady = true;
            }
        } catch (Throwable engineFailed) {
            log.accept("[MachineVision.start] the AI engine failed to load: " + engineFailed);
            shutdownPool();
            scheduleRestart(engineFailed);
            return;
        }
        // Runs on the engine's thread. It only counts and hands the frame to the judge thread.
        AiInference.getInstance().setOnDetectionListener((mat, detectionInfoList, aiCatInfoList, timestampMs) -> {
            detections++;
            // only a few detections may wait; everything past that is dropped
            if (judgeBacklog.incrementAndGet() > MAX_JUDGE_BACKLOG) {
                judgeBacklog.decrementAndGet();
                return;
            }
            try {
                judgeThread.execute(() -> {
                    try {
                        onDetection(mat, detectionInfoList);
                    } finally {
                        judgeBacklog.decrementAndGet();
                    }
                });
            } catch (Throwable rejected) {
                judgeBacklog.decrementAndGet();
            }
        });
        startCamera();
    }

    private void onDetection(Bitmap frame, List<DetectionInfo> infos) {
        try {
            List<Detection> finds = DetectionMapper.toDetections(infos);
            // reportScene and resetScene are synchronized because this runs on the judge thread
            // while resetScene runs on the caller's thread.
            reportScene(!finds.isEmpty());
            judge(finds);
            SizeCalibrationRun test = calibrationRun;
            if (test != null && test.isRunning()) {
                test.onFrame(finds);
            }
            watch(DetectionMapper.toDetections(infos));
        } catch (Throwable bug) {
            log.accept("[MachineVision.onDetection] judging the frame failed: " + bug);
        }
        // one overlay frame serves both the video and the listener, and none is drawn
        // when nobody takes it
        Consumer<Bitmap> watched = detectionListener;
        TransactionVideo recorder = video;
        boolean filming = recorder != null && recorder.isRecording();
        if (watched != null || filming) {
            Bitmap picture = DetectionOverlay.draw(frame, infos);
            if (filming) recorder.offer(picture);
            if (watched != null) watched.accept(picture);
        }
    }

    private void startCamera() {
        try {
            if (!cameraAttached) {
                AiCameraHandler.getInstance().initAiObject(host, preview);
                cameraAttached = true;
            } else {
                AiCameraHandler.getInstance().openAndCloseAiCamera(host, /* open */ true);
            }
            AiCameraHandler.getInstance().setEntranceStatus(INFERENCE_FEED, true);
            log.accept("[MachineVision.start] camera opening, inference feed on");
            ensurePreviewRuns();
        } catch (Throwable cameraFailed) {
            log.accept("[MachineVision.start] the camera did not start: " + cameraFailed);
            shutdownPool();
            scheduleRestart(cameraFailed);
        }
    }

    private void restartNow() {
        synchronized (this) {
            restartScheduled = false;
            // Detection may have been switched off, or another start may have won, while the retry
            // waited. start() is called outside the lock and takes it again itself.
            if (!detecting || decodePool != null) return;
            log.accept("[MachineVision.restart] starting the AI again");
        }
        start();
    }

    private synchronized void scheduleRestart(Throwable cause) {
        // UnsatisfiedLinkError is a LinkageError, so a native library that failed to load ends the
        // retries here.
        if (cause instanceof LinkageError) {
            // a native library that cannot be loaded will not load on a retry either
            log.accept("[MachineVision.scheduleRestart] the native AI library cannot be loaded"
                + " in this build (" + cause + ") — not retrying;"
                + " this needs a fixed APK");
            return;
        }
        // At most one restart is pending, and none is queued once detection has been turned off.
        if (restartScheduled || !detecting) return;
        restartScheduled = true;
        long wait = restartDelayMillis;
        // Each failure doubles the next wait up to the cap: 15 s, 30 s, 60 s, 120 s, 240 s, then
        // 300 s for every later attempt. ensurePreviewRuns puts it back to 15 s once frames
        // arrive.
        restartDelayMillis = Math.min(MAX_RESTART_MILLIS, wait * 2);
        log.accept("[MachineVision.scheduleRestart] trying again in " + (wait / 1000) + " s");
        ui.postDelayed(restart, wait);
    }

    private void ensurePreviewRuns() {
        // The first check comes after 500 ms, then one per second. Each check without new frames
        // reopens the camera, so after 20 reopens (about 20.5 s) the camera is stopped and the
        // restart schedule takes over.
        final long framesAtStart = frames;
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop() clears decodePool, so this also ends the polling loop once the camera has
                // been stopped.
                if (decodePool == null) return;      // stopped meanwhile
                if (frames > framesAtStart) {
                    log.accept("[MachineVision.ensurePreviewRuns] frames arriving after "
                        + previewStartAttempts + " start attempt(s)");
                    synchronized (MachineVision.this) { restartDelayMillis = FIRST_RESTART_MILLIS; }
                    return;
                }
                if (previewStartAttempts >= 20) {
                    log.accept("[MachineVision.ensurePreviewRuns] no frames after "
                        + previewStartAttempts + " attempts — the camera is open but not streaming;"
                        + " closing it and starting over");
                    // stop() runs first so decodePool is null; otherwise restartNow would see the
                    // camera as running and do nothing.
                    stop();
                    scheduleRestart(new IllegalStateException("camera open but not streaming"));
                    return;
                }
                previewStartAttempts++;
                if (host != null) AiCameraHandler.getInstance().openAndCloseAiCamera(host, /* open */ true);
                ui.postDelayed(this, 1000L);
            }
        }, 500L);
    }

    private synchronized void stop() {
        if (decodePool == null) return;
        try {
            AiCameraHandler.getInstance().setEntranceStatus(INFERENCE_FEED, false);
            // The listener is removed before the camera closes, so no more detections are handed
            // to the judge thread.
            AiInference.getInstance().setOnDetectionListener(null);
            if (host != null) AiCameraHandler.getInstance().openAndCloseAiCamera(host, /* open */ false);
            log.accept("[MachineVision.stop] camera closed after " + frames + " frame(s), "
                + detections + " detection(s)");
        } catch (Throwable cameraFailed) {
            log.accept("[MachineVision.stop] " + cameraFailed);
        }
        // The next start gets a fresh 20 attempts.
        previewStartAttempts = 0;
        shutdownPool();
    }

    private void installFramePolicy() {
        AiFramePolicy.Holder.install(new AiFramePolicy() {
            @Override
            public boolean aiCheckEnabled() { return true; }

            @Override
            public void storeVideoFrame(ByteBuffer segment) { }

            @Override
            public void submitFrame(ByteBuffer jpeg, long timestampMs) {
                frames++;
                if (inferencePaused) return;
                int stride = frameStride;
                // frames counts every camera frame, paused ones included, so the stride keeps its
                // phase. With stride 3, only frames 3, 6, 9 and so on are decoded.
                if (stride > 1 && frames % stride != 0) return;
                ExecutorService pool = decodePool;
                // The isShutdown check narrows the window, and the catch below covers a shutdown
                // between the check and execute.
                if (pool != null && !pool.isShutdown()) {
                    try {
                        pool.execute(() -> {
                            Bitmap bitmap = decode(jpeg);
                            if (bitmap != null) {
                                AiInference.getInstance().addFrame(bitmap, timestampMs);
                            }
                        });
                    } catch (Throwable poolGone) {
                        // shutdown raced this call
                    }
                }
            }

            @Override public void detectEntranceImage(Bitmap mat) { }
            @Override public void detectCctvImage(Bitmap mat) { }
            @Override public String saveSorterImage(Bitmap mat, int slot) { return null; }
            @Override public String saveEntranceImage(Bitmap mat, int slot, String remoteUri) { return null; }
            @Override public void reportErrorImagePath(String path) { }
            @Override public void noAiResult() { }
            @Override public boolean imageUploadEnabled() { return false; }
        });
    }

    private Bitmap decode(ByteBuffer jpeg) {
        long started = System.nanoTime();
        try {
            // The bytes are read through a duplicate, so the position of the caller's buffer is
            // left untouched.
            byte[] bytes = new byte[jpeg.remaining()];
            jpeg.duplicate().get(bytes);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, decodeSample);
            options.inMutable = true;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable decodeFailed) {
            // A corrupt frame must not kill the camera — the next one is good.
            return null;
        } finally {
            // the cost of the work before inference, failed decodes included
            recordDecode(System.nanoTime() - started);
        }
    }

    private synchronized void recordDecode(long oneFrameNanos) {
        decoded++;
        decodeNanos += oneFrameNanos;
        // After 30 decodes the window's totals are logged and reset. For example, 30 decodes
        // taking 450 ms in all over a 2000 ms window log 15.0 ms per frame and 15.0 decoded per
        // second.
        if (++decodeCount < DECODE_STATS_EVERY) return;
        long windowFrames = decodeCount;
        long windowNanos = decodeNanos;
        long windowMillis = System.currentTimeMillis() - decodeWindowStartedAt;
        long windowCameraFrames = frames - decodeWindowCameraFrames;
        long windowDropped = droppedBeforeDecode - decodeWindowDropped;
        decodeCount = 0;
        decodeNanos = 0;
        decodeWindowStartedAt = System.currentTimeMillis();
        decodeWindowCameraFrames = frames;
        decodeWindowDropped = droppedBeforeDecode;
        log.accept("[MachineVision.decode] " + windowFrames + " frames: decode "
            + String.format(Locale.ROOT, "%.1f", windowNanos / (windowFrames * 1_000_000.0))
            + " ms per frame, " + rate(windowFrames, windowMillis) + " decoded per second,"
            + " camera " + rate(windowCameraFrames, windowMillis) + "/s,"
            + " dropped " + windowDropped);
    }

    private static String rate(long frames, long millis) {
        // A window with no elapsed milliseconds prints "?" instead of dividing by zero.
        return millis > 0 ? String.format(Locale.ROOT, "%.1f", frames * 1000.0 / millis) : "?";
    }

    private void shutdownPool() {
        ExecutorService pool = decodePool;
        // The field is cleared before shutdownNow, so a racing submitFrame sees null. Uninstalling
        // the policy stops frames from arriving at all.
        decodePool = null;
        if (pool != null) pool.shutdownNow();
        AiFramePolicy.Holder.install(null);
    }
}
