package com.torlarex.smartrecycling.aicamera.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.rvmai.NativeDetector;
import com.torlarex.smartrecycling.aicamera.AiConfig;
import com.torlarex.smartrecycling.aicamera.AiLog;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the detector on the frames it is given. A frame that comes while every worker is busy is
 * dropped; the listener gets each result on the worker's thread, with the very bitmap that was added.
 */
public final class AiInference {

    /** The detector's answer for one frame. */
    @FunctionalInterface
    public interface OnDetectionListener {
        void onDetection(Bitmap mat, List<DetectionInfo> detectionInfoList, Object aiCatInfoList, long timestampMs);
    }

    private static final AiInference INSTANCE = new AiInference();

    private volatile OnDetectionListener listener;
    private volatile ThreadPoolExecutor workers = pool(1);
    private int threads = 1;

    private AiInference() {
    }

    public static AiInference getInstance() {
        return INSTANCE;
    }

    /** Loads the detector and its model. */
    public void init(Context host) {
        NativeDetector.load();
    }

    /** How many frames may be detected at once when inference runs in parallel. */
    public synchronized void applyInferenceThreads(int threads) {
        this.threads = Math.max(1, threads);
        ThreadPoolExecutor old = workers;
        workers = pool(AiConfig.isParallelInference() ? this.threads : 1);
        old.shutdown();
    }

    public void setOnDetectionListener(OnDetectionListener listener) {
        this.listener = listener;
    }

    public void addFrame(Bitmap bitmap, long timestampMs) {
        workers.execute(() -> {
            try {
                List<DetectionInfo> found = NativeDetector.detect(bitmap);
                OnDetectionListener l = listener;
                if (l != null) l.onDetection(bitmap, found, null, timestampMs);
            } catch (RuntimeException e) {
                AiLog.get().w("[AiInference] detection failed: " + e);
            }
        });
    }

    private static ThreadPoolExecutor pool(int size) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), r -> {
            Thread t = new Thread(r, "ai-inference");
            t.setDaemon(true);
            return t;
        }, new ThreadPoolExecutor.DiscardPolicy());
    }
}
