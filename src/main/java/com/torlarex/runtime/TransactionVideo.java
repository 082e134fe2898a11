package com.torlarex.runtime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import eu.smartrecycling.base.logging.LogPaths;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Records a customer session to a video file.
 *
 * <p>Started by the {@code DepositStarted} event and stopped by {@code DepositEnded}.
 *
 * <ul>
 *   <li><b>It holds one recording at a time.</b> A start while the previous writer is still
 *       closing waits briefly and is skipped if the writer does not finish.</li>
 *   <li><b>It does not block the caller of {@link #offer}.</b> A full queue drops the oldest
 *       frame and keeps the newest.</li>
 *   <li><b>Resolution is fixed</b> at 960x540.</li>
 * </ul>
 */
final class TransactionVideo {

    private static final String MIME = "video/avc";
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL_SECONDS = 2;
    private static final int BITRATE = 4_000_000;

    /** ~0.3s of frames the encoder has not taken yet. Beyond that the device is not keeping up. */
    private static final int QUEUE_DEPTH = 8;
    /**
     * This is a 10 ms wait for a free encoder input buffer. A frame that gets none is counted as
     * dropped.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000;

    private final Consumer<String> log;
    private final BlockingQueue<Bitmap> queue = new ArrayBlockingQueue<>(QUEUE_DEPTH);
    /**
     * The pool holds reusable 960x540 ARGB bitmaps of 960*540*4 = 2,073,600 bytes each. Both offer
     * and the writer use it, always under poolLock.
     */
    private final Deque<Bitmap> pool = new ArrayDeque<>();
    private final Object poolLock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private volatile boolean recording;
    private volatile String id;
    private volatile Thread writer;
    private final AtomicLong dropped = new AtomicLong();
    private long written;

    TransactionVideo(Consumer<String> log) {
        this.log = log;
    }

    boolean isRecording() {
        return recording;
    }

    /** Begins a recording belonging to the transaction {@code id}. Does nothing if one is running. */
    synchronized void start(String id) {
        // A second start during a recording is ignored, and the first id is kept.
        if (recording) return;
        // A stop followed by a start must not overlap two writers on the next file.
        Thread old = writer;
        if (old != null && old.isAlive()) {
            try {
                // This waits up to 2 s while holding the monitor, so stop and other starts block
                // for that long too.
                old.join(2000);
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the writer is checked for liveness either
                // way.
                Thread.currentThread().interrupt();
            }
            if (old.isAlive()) {
                log.accept("[TransactionVideo.start] the previous recording is still closing"
                        + " — skipping " + id);
                return;
            }
        }
        this.id = id;
        this.dropped.set(0);
        this.written = 0;
        // Frames left over from before this start must not be encoded into the new file.
        queue.clear();
        // This is set before the writer runs, so offer accepts frames at once and they wait in the
        // queue until the encoder is ready.
        recording = true;

        writer = new Thread(this::encode, "transaction-video");
        // As a daemon, an unfinished recording does not keep the process alive.
        writer.setDaemon(true);
        // Slightly below normal priority, so encoding yields to the other threads.
        writer.setPriority(Thread.NORM_PRIORITY - 1);
        writer.start();
    }

    /** Ends the recording and lets the writer finalise the file. */
    synchronized void stop() {
        if (!recording) return;
        recording = false;
        // The writer notices on its next poll of the queue, writes the end-of-stream marker and
        // closes the file on its own thread.
    }

    /**
     * Offers one frame without blocking.
     *
     * <p>The frame is drawn into a bitmap owned by this recorder, so the caller keeps its own.
     */
    void offer(Bitmap frame) {
        if (!recording || frame == null || frame.isRecycled()) return;
        try {
            Bitmap scaled = take();
            Canvas canvas = new Canvas(scaled);
            // The whole frame is stretched to 960x540, whatever its aspect ratio.
            Rect src = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            Rect dst = new Rect(0, 0, WIDTH, HEIGHT);
            canvas.drawBitmap(frame, src, dst, paint);

            if (!queue.offer(scaled)) {
                // The encoder is behind: give up the oldest frame rather than this one.
                Bitmap evicted = queue.poll();
                if (evicted != null) give(evicted);
                // Another thread may refill the freed slot between poll and offer. In that case
                // this frame goes back to the pool instead. Exactly one drop is counted either
                // way.
                if (!queue.offer(scaled)) give(scaled);
                dropped.incrementAndGet();
            }
        } catch (Throwable t) {
            // A bitmap that cannot be scaled must cost one frame, never the recording.
            log.accept("[TransactionVideo.offer] frame dropped: " + t);
        }
    }

    private void encode() {
        File dir = new File(LogPaths.transactionDir());
        // Clearing recording makes offer stop queuing frames that no writer will take.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.accept("[TransactionVideo.encode] no directory to record into: " + dir);
            recording = false;
            return;
        }
        File target = new File(dir, id + ".mp4");
        // Output goes to a .tmp file that is renamed only on success, so a file named .mp4 is
        // always a finished recording.
        File partial = new File(target.getAbsolutePath() + ".tmp");

        MediaCodec codec = null;
        MediaMuxer muxer = null;
        int track = -1;
        boolean muxerStarted = false;
        long startNs = 0;
        long lastPtsUs = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(partial.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            log.accept("[TransactionVideo.encode] recording " + WIDTH + "x" + HEIGHT + " at "
                    + FRAME_RATE + " fps to " + target.getAbsolutePath());

            while (true) {
                // The loop ends only when the queue is empty and recording is false. Frames queued
                // before stop are still encoded, and stop is noticed within about 200 ms.
                Bitmap frame = queue.poll(200, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    if (!recording) {
                        int in = codec.dequeueInputBuffer(100_000);
                        // If no input buffer frees up within 100 ms, the end marker is not sent.
                        // The bounded drain below still ends the loop.
                        if (in >= 0) {
                            codec.queueInputBuffer(in, 0, 0,
                                    (System.nanoTime() - startNs) / 1_000,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        // Drain to end of stream so the file is not missing its last frames.
                        for (int i = 0; i < 100; i++) {
                            // There are at most 100 passes 10 ms apart, so a codec that never
                            // reports end of stream keeps the writer running for about 1 s only.
                            track = drain(codec, muxer, info, track,
                                    muxerStarted ? null : format);
                            if (track >= 0) muxerStarted = true;
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                            Thread.sleep(10);
                        }
                        break;
                    }
                    // Drain encoder output while waiting for frames.
                    track = drain(codec, muxer, info, track, muxerStarted ? null : format);
                    if (track >= 0) muxerStarted = true;
                    continue;
                }

                // The first frame sets time zero, and timestamps are microseconds from then.
                if (startNs == 0) startNs = System.nanoTime();
                // Presentation time comes from the clock rather than a frame counter, and is
                // kept strictly increasing.
                long ptsUs = (System.nanoTime() - startNs) / 1_000;
                // Two frames timed to the same microsecond are pushed 1 µs apart.
                if (ptsUs <= lastPtsUs) ptsUs = lastPtsUs + 1;

                int in = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (in >= 0) {
                    fill(codec.getInputImage(in), frame);
                    // A 4:2:0 frame is 960*540*3/2 = 777,600 bytes.
                    codec.queueInputBuffer(in, 0, WIDTH * HEIGHT * 3 / 2, ptsUs, 0);
                    written++;
                    lastPtsUs = ptsUs;
                } else {
                    // The frame is still returned to the pool below.
                    dropped.incrementAndGet();
                }
                give(frame);

                track = drain(codec, muxer, info, track, muxerStarted ? null : format);
                if (track >= 0) muxerStarted = true;
            }

            log.accept("[TransactionVideo.encode] " + written + " frames written, "
                    + dropped + " dropped — " + target.getName()
                    + " (" + (partial.length() / 1024) + " kB)");
        } catch (Throwable t) {
            // A failed recording is logged and does not propagate.
            log.accept("[TransactionVideo.encode] recording failed: " + t);
        } finally {
            // Close the codec and muxer before renaming the file.
            recording = false;
            close(codec, muxer, muxerStarted);
            try {
                // The file is kept only if at least one frame was written and it has bytes.
                // Otherwise the partial file is deleted.
                if (written > 0 && partial.isFile() && partial.length() > 0) {
                    // The file gets its final name only once it is complete.
                    if (!partial.renameTo(target)) {
                        log.accept("[TransactionVideo.encode] could not rename "
                                + partial.getName());
                    }
                } else if (partial.isFile() && !partial.delete()) {
                    log.accept("[TransactionVideo.encode] an empty recording stayed behind: "
                            + partial.getName());
                }
            } catch (Throwable t) {
                log.accept("[TransactionVideo.encode] closing the file failed: " + t);
            }
            // Emptied so that no bitmaps from this recording stay held after it ends.
            synchronized (poolLock) {
                pool.clear();
            }
            queue.clear();
        }
    }

    /**
     * Moves whatever the encoder has ready into the muxer, starting the latter the first time
     * the encoder names its format. Returns the muxer track, or {@code -1} while it cannot be used.
     */
    private int drain(MediaCodec codec, MediaMuxer muxer, MediaCodec.BufferInfo info,
                      int track, MediaFormat format) {
        while (true) {
            // A timeout of 0 returns at once when nothing is ready.
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) return track;
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track < 0) {
                    // Only the first format change adds a track, because the muxer can be started
                    // only once.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                continue;
            }
            if (out < 0) continue;

            ByteBuffer buffer = codec.getOutputBuffer(out);
            // Codec-config buffers are skipped because the muxer takes that data from the format
            // given to addTrack. The Buffer casts bind to position and limit as declared on
            // Buffer, which every Android runtime has.
            if (buffer != null && track >= 0 && info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ((Buffer) buffer).position(info.offset);
                ((Buffer) buffer).limit(info.offset + info.size);
                muxer.writeSampleData(track, buffer, info);
            }
            codec.releaseOutputBuffer(out, false);
            // This returns with the end flag still in info, which the caller's loop tests.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return track;
        }
    }

    /** Fills a flexible YUV_420 {@link Image} from an ARGB bitmap. */
    private void fill(Image image, Bitmap bitmap) {
        if (image == null) return;
        // Clamped so that an image smaller than requested is not written past its edge.
        int w = Math.min(WIDTH, image.getWidth());
        int h = Math.min(HEIGHT, image.getHeight());

        Image.Plane y = image.getPlanes()[0];
        Image.Plane u = image.getPlanes()[1];
        Image.Plane v = image.getPlanes()[2];
        ByteBuffer yBuf = y.getBuffer();
        ByteBuffer uBuf = u.getBuffer();
        ByteBuffer vBuf = v.getBuffer();
        int yStride = y.getRowStride();
        int uStride = u.getRowStride();
        int vStride = v.getRowStride();
        int uPix = u.getPixelStride();
        int vPix = v.getPixelStride();

        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            bitmap.getPixels(row, 0, w, 0, j, w, 1);
            for (int i = 0; i < w; i++) {
                int argb = row[i];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                // This is BT.601 limited range in fixed point. White (255,255,255) gives Y 235
                // with U and V at 128, and black gives Y 16.
                int yy = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yBuf.put(j * yStride + i, (byte) clamp(yy));

                // Chroma is subsampled 2x2, taking the top-left sample of each block.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uu = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vv = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // Pixel stride lets the same index serve planar chroma (stride 1) and
                    // interleaved chroma (stride 2).
                    uBuf.put((j / 2) * uStride + (i / 2) * uPix, (byte) clamp(uu));
                    vBuf.put((j / 2) * vStride + (i / 2) * vPix, (byte) clamp(vv));
                }
            }
        }
    }

    private void close(MediaCodec codec, MediaMuxer muxer, boolean muxerStarted) {
        if (codec != null) {
            try {
                try {
                    codec.stop();
                } finally {
                    codec.release();
                }
            } catch (Throwable ignored) {
            }
        }
        if (muxer != null) {
            try {
                // Stopping a muxer that was never started throws, so only a started muxer is
                // stopped.
                try {
                    if (muxerStarted) muxer.stop();
                } finally {
                    muxer.release();
                }
            } catch (Throwable t) {
                // The muxer may not have written the file's index.
                log.accept("[TransactionVideo.close] the file may be unplayable: " + t);
            }
        }
    }

    private Bitmap take() {
        synchronized (poolLock) {
            Bitmap b = pool.pollFirst();
            // A recycled pooled bitmap is discarded, and a fresh one is allocated instead.
            if (b != null && !b.isRecycled()) return b;
        }
        return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }

    private void give(Bitmap b) {
        if (b == null || b.isRecycled()) return;
        synchronized (poolLock) {
            // The pool is capped at 10 bitmaps, about 20 MB. Any extra bitmaps are left to the
            // garbage collector.
            if (pool.size() < QUEUE_DEPTH + 2) pool.addLast(b);
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
