/*
 * A single shared instance owns the UVC camera stream. initAiObject stores the preview and opens
 * the stream at 15 frames per second. onFrame hands each frame to the installed AiFramePolicy only
 * when channel 3 is on and the policy allows AI checks, and it paints every frame on the preview.
 * openAndCloseAiCamera is synchronized, so an open and a close cannot interleave.
 */
package com.torlarex.smartrecycling.aicamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torlarex.smartrecycling.aicamera.AiFramePolicy;
import com.torlarex.smartrecycling.aicamera.AiLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import uvc.UvcCamera;

/**
 * The AI camera: opens it, shows its picture on the preview and hands the frames of each
 * switched-on channel to the installed {@link AiFramePolicy}.
 */
public final class AiCameraHandler {

    private static final int FRAMES_PER_SECOND = 15;
    private static final AiCameraHandler INSTANCE = new AiCameraHandler();

    /**
     * One flag for each channel, indexed 0 to 7; setEntranceStatus throws for an index outside
     * that range.
     */
    private final boolean[] channels = new boolean[8];
    private volatile SurfaceView preview;
    private UvcCamera camera;

    private AiCameraHandler() {
    }

    public static AiCameraHandler getInstance() {
        return INSTANCE;
    }

    /** Binds the camera to the preview and opens it; fails when there is no camera. */
    public void initAiObject(Context host, SurfaceView preview) {
        this.preview = preview;
        openAndCloseAiCamera(host, true);
    }

    /**
     * Opening reuses a camera that is already open and starts its stream again. Closing stops the
     * stream and drops the reference, so the next open calls UvcCamera.open afresh.
     */
    public synchronized void openAndCloseAiCamera(Context host, boolean open) {
        if (!open) {
            if (camera != null) camera.stopStream();
            camera = null;
            return;
        }
        try {
            if (camera == null) camera = UvcCamera.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        camera.startStream(FRAMES_PER_SECOND, this::onFrame);
    }

    /** Switches a channel's frames to the app on or off. */
    public void setEntranceStatus(int channel, boolean on) {
        channels[channel] = on;
    }

    private void onFrame(byte[] jpeg) {
        AiFramePolicy policy = AiFramePolicy.Holder.get();
        if (channels[3] && policy != null && policy.aiCheckEnabled()) {
            policy.submitFrame(ByteBuffer.wrap(jpeg), System.currentTimeMillis());
        }
        show(jpeg);
    }

    private void show(byte[] jpeg) {
        SurfaceView view = preview;
        SurfaceHolder holder = view == null ? null : view.getHolder();
        // Painting is skipped when no preview is bound or when its surface is not valid, either
        // not yet or no longer.
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        try {
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The whole decoded frame is scaled to fill the canvas. A JPEG that does not decode
            // leaves the canvas as it was.
            if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } catch (RuntimeException e) {
            AiLog.get().w("[AiCameraHandler.show] " + e);
        } finally {
            // Placed in finally so that the locked canvas is always posted, even when decoding
            // throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
