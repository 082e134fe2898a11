package com.torlarex.smartrecycling.uidemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.torlarex.runtime.MachineRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import backend.BackendStandIn;
import l88.BoardsStandIn;
import l88.PlcStandIn;

/**
 * Starts the app under Robolectric with its stand-ins (backend, boards, PLC, camera frames), runs
 * it for {@code -Drun.seconds} (20), prints the status and saves a screenshot to
 * {@code -Drun.screenshot} (target/screenshot.png); {@code -Drun.simulate=true} runs it on the
 * simulated machine, {@code -Drun.boards=false} with the boards stand-in down. Started by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    static final int BELT = 0xFF444444;

    /** The stand-ins, pointed at by the settings the app reads. */
    public static final class StandIns implements AutoCloseable {
        public final BackendStandIn backend;
        public final BoardsStandIn boards;
        final PlcStandIn plc;
        final File frames;

        public StandIns() throws Exception {
            backend = new BackendStandIn(0, Paths.get("stubs/backend/data"));
            boards = new BoardsStandIn(0);
            System.setProperty("serial./dev/ttyS1", "127.0.0.1:" + boards.port("control"));
            System.setProperty("serial./dev/ttyS3", "127.0.0.1:" + boards.port("scanA"));
            System.setProperty("serial./dev/ttyS2", "127.0.0.1:" + boards.port("scanB"));
            System.setProperty("serial./dev/ttyS6", "127.0.0.1:" + boards.port("meter"));
            int plcPort;
            try (ServerSocket free = new ServerSocket(0)) {
                plcPort = free.getLocalPort();
            }
            plc = new PlcStandIn(plcPort);
            System.setProperty("plc.address", "127.0.0.1:" + plcPort);
            frames = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera-frames");
            frames.mkdirs();
            System.setProperty("camera.frames", frames.getPath());
            cameraSees();
        }

        /** The camera's next frames (480x270): the belt with these {colour, left, top, width, height} boxes, held. */
        public void cameraSees(int[]... boxes) throws Exception {
            for (File old : frames.listFiles()) if (!old.getName().equals("000.jpg")) old.delete();
            Bitmap b = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(BELT);
            Paint p = new Paint();
            for (int[] r : boxes) {
                p.setColor(r[0]);
                c.drawRect(r[1], r[2], r[1] + r[3], r[2] + r[4], p);
            }
            // Written aside and moved over the frame, so the running camera never reads a missing
            // or half-written file (a missing one ends its stream).
            File next = new File(frames, "next.tmp");
            try (FileOutputStream out = new FileOutputStream(next)) {
                b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            Files.move(next.toPath(), new File(frames, "000.jpg").toPath(), StandardCopyOption.ATOMIC_MOVE);
        }

        public String backendUrl() {
            return "http://127.0.0.1:" + backend.port() + "/";
        }

        @Override
        public void close() {
            backend.close();
            boards.close();
            plc.close();
        }
    }

    /** Launches the launcher as in a new process: a runtime left by an earlier run is forgotten. */
    public static ActivityController<MainActivity> launch(String backendUrl, boolean simulate) throws Exception {
        java.lang.reflect.Field current = MachineRuntime.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_BACKEND_URL, backendUrl)
                .putExtra(MainActivity.EXTRA_SIMULATE, simulate);
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    /** Closes the launcher as the operator would, which closes the machine. */
    public static void finish(ActivityController<MainActivity> app) {
        app.get().finish();
        app.pause().stop().destroy();
    }

    /** Lets the app run: the main looper keeps pace with the clock. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void screenshot(View root, File png) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap shot = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        try (StandIns stands = new StandIns()) {
            if (!Boolean.parseBoolean(System.getProperty("run.boards", "true"))) stands.boards.close();
            ActivityController<MainActivity> app = launch(stands.backendUrl(), Boolean.getBoolean("run.simulate"));
            run(1000L * Integer.getInteger("run.seconds", 20));
            System.out.println("STATUS\n" + MachineRuntime.current().status().asText());
            File png = new File(System.getProperty("run.screenshot", "target/screenshot.png")).getAbsoluteFile();
            screenshot(app.get().getWindow().getDecorView(), png);
            System.out.println("SCREENSHOT " + png);
            finish(app);
        }
    }
}
