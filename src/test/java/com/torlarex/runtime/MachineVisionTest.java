/*
 * Draws synthetic camera frames, a grey belt with coloured rectangles on it, as JPEG files in a
 * fresh temporary folder, and points the "camera.frames" system property at that folder. Detection
 * is then restarted on a MachineVision whose events go into a shared synchronized list. Each test
 * starts sizing, classification or fraud tracking, then polls that list with await until an event
 * of the wanted type and condition arrives. The first test follows one bottle across the belt,
 * checks paused and strided inference, and shows that an empty belt is not recognised. The second
 * test runs five watches, and each one ends in its own fraud verdict.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

import com.torlarex.smartrecycling.algorithm.Harness;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Vision through MachineVision as the runtime joins it, on camera frames made here (480x270, a quarter of full HD). */
@RunWith(RobolectricTestRunner.class)
public class MachineVisionTest {

    /**
     * Opaque ARGB colours. BELT fills every frame, and bottles and hands are painted over it.
     */
    private static final int BELT = 0xFF444444;
    private static final int BOTTLE = 0xFF1E5AC8;
    private static final int HAND = 0xFFE6A064;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MachineVision adds events from its own threads while the test reads them, so each iteration
     * over this list is wrapped in synchronized(events), as Collections.synchronizedList requires.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The first callback drops every line it gets, and the second one records every event for
     * await and count.
     */
    private final MachineVision vision = new MachineVision(line -> { }, events::add);

    /** Writes the frames, each a list of {colour, left, top, width, height}, and points the camera at them. */
    private void camera(int[][]... frames) throws Exception {
        // A new folder for each call means the camera sees only the frames written by this call.
        File folder = tmp.newFolder();
        for (int i = 0; i < frames.length; i++) {
            Bitmap b = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(BELT);
            Paint p = new Paint();
            for (int[] r : frames[i]) {
                p.setColor(r[0]);
                // drawRect takes right and bottom edges, so width and height are added to left and
                // top. For example, bottleAt(40) fills x 40..104 and y 120..144.
                c.drawRect(r[1], r[2], r[1] + r[3], r[2] + r[4], p);
            }
            // The three-digit zero padding (000.jpg, 001.jpg, …) makes the file names sort in
            // frame order for up to 1000 frames.
            try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("%03d.jpg", i)))) {
                b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        System.setProperty("camera.frames", folder.getPath());
        // Clearing the list between switching detection off and on again keeps events from the
        // previous frames out of later awaits and counts.
        vision.setDetectionActive(false);
        events.clear();
        vision.setDetectionActive(true);
    }

    /**
     * A single bottle, 64 px long and 24 px tall, lying at top 120 with its left edge at x.
     */
    private static int[][] bottleAt(int x) {
        return new int[][]{{BOTTLE, x, 120, 64, 24}};
    }

    /**
     * Returns the earliest event, in arrival order, of the given type that passes the test. The
     * found[0] == null guard keeps the first match, and the array holds it because the lambda
     * cannot assign a local. It polls through Harness.await, so it fails after about 5 s.
     */
    private <T extends Event> T await(Class<T> type, Predicate<T> match) throws Exception {
        Object[] found = new Object[1];
        Harness.await(() -> {
            synchronized (events) {
                for (Event e : events) if (found[0] == null && type.isInstance(e) && match.test(type.cast(e))) found[0] = e;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private int count(Class<?> type) {
        synchronized (events) {
            return (int) events.stream().filter(type::isInstance).count();
        }
    }

    @Test
    public void aContainerIsSizedClassedAndFollowedAndAnEmptyBeltIsNotRecognised() throws Exception {
        // attachPreview needs a live host activity and a SurfaceView, which Robolectric builds and
        // sets up here.
        ComponentActivity host = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        vision.attachPreview(host, new SurfaceView(host));
        int[][][] passing = new int[22][][];
        // 22 frames: frames 0–4 are empty, frames 5–15 show the bottle moving 8 px per frame from
        // x 40 to x 120, and frames 16–21 are empty again.
        for (int i = 0; i < 22; i++) passing[i] = i < 5 || i >= 16 ? new int[0][] : bottleAt(40 + 8 * (i - 5));
        camera(passing);
        vision.startSizeMeasurement();
        vision.startClassification();
        InputEvent.VisionSized sized = await(InputEvent.VisionSized.class, s -> true);
        // The bottle is 64 px wide and 24 px tall, so its measured length must exceed its height.
        assertTrue(sized.lengthMm > sized.heightMm);
        assertEquals(Material.PLASTIC, await(InputEvent.VisionClassified.class, c -> c.recognized).material);
        // The scene first reports objects when the bottle enters, then reports none once the empty
        // frames from 16 on arrive.
        await(InputEvent.VisionScene.class, s -> s.objectsInView);
        await(InputEvent.VisionScene.class, s -> !s.objectsInView);
        List<Integer> edges = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) if (e instanceof InputEvent.VisionProgress) edges.add(((InputEvent.VisionProgress) e).rightEdgePx);
        }
        // Edges are in full-HD pixels, four times the 480-px frame. The first bottle frame has its
        // right edge at 40 + 64 = 104, giving 416. The next frame moves it 8 px, which is 32 at
        // full scale, giving 448.
        assertEquals(Integer.valueOf(4 * (40 + 64)), edges.get(0));
        assertEquals(Integer.valueOf(4 * (40 + 64) + 32), edges.get(1));

        // Paused inference: frames still come, none is decoded; then only every third one.
        vision.setInferencePaused(true);
        long frames = vision.frameCount();
        long decoded = vision.decodedCount();
        // At least seven new frames arrive while paused, yet the decoded count must stay the same.
        Harness.await(() -> vision.frameCount() > frames + 6);
        assertEquals(decoded, vision.decodedCount());
        vision.setFrameStride(3);
        vision.setInferencePaused(false);
        long strideFrames = vision.frameCount();
        long strideDecoded = vision.decodedCount();
        Harness.await(() -> vision.frameCount() >= strideFrames + 12);
        long taken = vision.decodedCount() - strideDecoded;
        // With stride 3, twelve frames should decode about four. One extra or one fewer is
        // allowed, depending on where the counting window starts and ends against the stride.
        assertTrue("decoded " + taken, taken >= 3 && taken <= 5);
        // Back to decoding every frame before the empty-belt check.
        vision.setFrameStride(1);

        camera(new int[][][]{new int[0][]});
        vision.startSizeMeasurement();
        vision.startClassification();
        // The first classification of a single empty frame must be not recognised, with material
        // UNKNOWN.
        InputEvent.VisionClassified nothing = await(InputEvent.VisionClassified.class, c -> true);
        assertFalse(nothing.recognized);
        assertEquals(Material.UNKNOWN, nothing.material);
        vision.setDetectionActive(false);
    }

    /** Sizes a bottle standing at x 100, then watches it while the frames go on as given. */
    private void watch(int[][]... after) throws Exception {
        // The first four frames show the bottle standing still at x 100 so it can be sized. The
        // given frames follow from index 4.
        int[][][] frames = new int[4 + after.length][][];
        for (int i = 0; i < 4; i++) frames[i] = bottleAt(100);
        System.arraycopy(after, 0, frames, 4, after.length);
        camera(frames);
        vision.startSizeMeasurement();
        // Fraud tracking starts only after the size event, so each watch begins on a sized
        // container.
        await(InputEvent.VisionSized.class, s -> true);
        vision.startFraudTracking();
    }

    @Test
    public void eachWatchEndsInOneVerdict() throws Exception {
        ComponentActivity host = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        vision.attachPreview(host, new SurfaceView(host));

        watch(bottleAt(100));
        // The bottle never moves, so after 500 ms the stop must produce a verdict with fraud false
        // and reason "clean".
        Thread.sleep(500);
        vision.stopFraudTracking();
        assertEquals("clean", await(InputEvent.FraudVerdict.class, v -> !v.fraud).reason);

        // A hand rectangle appears on the third frame after sizing, and the HAND verdict comes
        // without stopping the watch.
        watch(bottleAt(100), bottleAt(100), new int[][]{{BOTTLE, 100, 120, 64, 24}, {HAND, 300, 40, 48, 40}});
        assertEquals(InputEvent.FraudVerdict.Kind.HAND, await(InputEvent.FraudVerdict.class, v -> v.fraud).kind);
        vision.stopFraudTracking();
        Thread.sleep(300);
        // camera() cleared the list for this watch, so exactly one verdict means the later stop
        // added no second verdict.
        assertEquals(1, count(InputEvent.FraudVerdict.class));

        // A second bottle-coloured rectangle appears at (300, 40) beside the first one.
        watch(bottleAt(100), new int[][]{{BOTTLE, 100, 120, 64, 24}, {BOTTLE, 300, 40, 64, 24}});
        assertEquals(InputEvent.FraudVerdict.Kind.SECOND_CONTAINER,
                await(InputEvent.FraudVerdict.class, v -> v.fraud).kind);

        // The bottle moves forward from x 100 to x 140, then back to x 64. That must give a
        // MOVEMENT verdict.
        watch(bottleAt(120), bottleAt(140), bottleAt(112), bottleAt(88), bottleAt(64));
        assertEquals(InputEvent.FraudVerdict.Kind.MOVEMENT, await(InputEvent.FraudVerdict.class, v -> v.fraud).kind);

        watch(bottleAt(100));
        // Only the second of the four eyes reports true, then all four report false, so the last
        // eye never saw the container.
        vision.reportPhotoEyes(false, true, false, false);
        vision.reportPhotoEyes(false, false, false, false);
        assertEquals("the container never reached the last photo-eye",
                await(InputEvent.FraudVerdict.class, v -> v.fraud).reason);
        vision.setDetectionActive(false);
    }
}
