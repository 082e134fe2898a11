package uvc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Stand-in for the USB (UVC) AI camera, a device: it streams the JPEG files of the folder that the
 * setting {@code camera.frames} names, in name order, at the given rate, and then keeps sending
 * the last one, as a camera keeps seeing the scene.
 */
public final class UvcCamera {

    private final File[] frames;
    private volatile Thread stream;

    private UvcCamera(File[] frames) {
        this.frames = frames;
    }

    /** The camera, or an IOException when no frames folder is set or it holds no JPEG. */
    public static UvcCamera open() throws IOException {
        String folder = System.getProperty("camera.frames");
        File[] frames = folder == null ? null
                : new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        if (frames == null || frames.length == 0) throw new IOException("no camera: no frames in " + folder);
        Arrays.sort(frames);
        return new UvcCamera(frames);
    }

    public synchronized void startStream(int fps, Consumer<byte[]> onFrame) {
        if (stream != null) return;
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; !Thread.currentThread().isInterrupted(); i = Math.min(i + 1, frames.length - 1)) {
                    onFrame.accept(Files.readAllBytes(frames[i].toPath()));
                    Thread.sleep(1000L / fps);
                }
            } catch (IOException | InterruptedException e) {
                // Closed or unplugged: the stream ends.
            }
        }, "uvc-stream");
        t.setDaemon(true);
        stream = t;
        t.start();
    }

    public synchronized void stopStream() {
        if (stream != null) stream.interrupt();
        stream = null;
    }
}
