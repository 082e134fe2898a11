/*
 * The test drives the launched app through its maintenance screen. It waits for the hardware
 * check, then checks that only the right operator code queues the maintenance activity. It then
 * builds that activity directly, fires its camera surface callbacks and works the capture,
 * measure, send, lamp, inference and calibration buttons. The view helpers walk the tree from the
 * content frame to find buttons by exact label and texts by regex, and every wait goes through
 * runUntil. The steps depend on their order: clearing the template's third-party server midway
 * makes the later send fail, and pausing the activity must hand the preview surface back.
 */
package com.torlarex.ui.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.smartrecycling.uidemo.AppRun;
import com.torlarex.smartrecycling.uidemo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import caltevex.smartrecycling.base.utils.DataSourceOperator;
import eu.smartrecycling.base.logging.LogPaths;

/** The maintenance screen in the running app, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * The condition is checked before each step, so the loop stops as soon as it holds; for
     * example, 90 seconds allows up to 900 calls of AppRun.run(100). The final assert checks
     * again, so a condition that becomes true on the last step still passes.
     */
    private static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) AppRun.run(100);
        assertTrue("not reached in " + seconds + " s", done.getAsBoolean());
    }


    /**
     * Depth-first walk, parent before children, that appends every match to out and returns it, so
     * get(0) in callers is the first match in that order. isInstance also accepts subclasses:
     * Button and EditText are TextViews, so shows also searches button labels and typed text.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private static View root(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * The first button in tree order whose text equals the label exactly is clicked; throwing
     * makes a missing or renamed button fail the test instead of doing nothing.
     */
    private static void click(Activity a, String label) {
        for (Button b : all(root(a), Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals(label)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Whether any text on the screen matches {@code pattern}. */
    private static boolean shows(Activity a, String pattern) {
        for (TextView t : all(root(a), TextView.class, new ArrayList<>())) {
            // find() lets an unanchored pattern match anywhere in a text. Without MULTILINE, a
            // pattern in ^…$ must cover the whole text, so "^2\\d\\d x 6\\d mm$" matches "236 x 64
            // mm" but not a longer line containing it.
            if (java.util.regex.Pattern.compile(pattern).matcher(t.getText()).find()) return true;
        }
        return false;
    }

    @Test
    public void operatorCodeCameraTabControlsCalibrationAndArticleTeach() throws Exception {
        // The inner finally finishes the app before try-with-resources closes stands, so the app
        // never runs without its boards and backend.
        try (AppRun.StandIns stands = new AppRun.StandIns()) {
            stands.cameraSees(new int[]{0xFF1E5AC8, 136, 104, 200, 56});
            ActivityController<MainActivity> app = AppRun.launch(stands.backendUrl(), false);
            try {
                maintenance(stands, app);
            } finally {
                AppRun.finish(app);
            }
        }
    }

    private void maintenance(AppRun.StandIns stands, ActivityController<MainActivity> app) throws Exception {
        MachineRuntime runtime = MachineRuntime.current();
        // The expected text includes three spaces after OK, and they must match exactly.
        runUntil(() -> runtime.status().asText().contains("OK   Hardware check"), 90);

        // The code field is taken to be the first EditText in tree order.
        EditText code = all(root(app.get()), EditText.class, new ArrayList<>()).get(0);
        code.setText("1234");
        click(app.get(), "Maintenance");
        // getNextStartedActivity removes the intent it returns, so null here means the wrong code
        // queued nothing, and the check below sees only the intent queued for the right code.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        code.setText("4711");
        click(app.get(), "Maintenance");
        assertEquals(MaintenanceActivity.class.getName(),
                shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());

        // The launcher's surface is kept so that the pause step at the end can check it gets the
        // preview back.
        SurfaceView launcherPreview = runtime.vision().previewSurface();
        // Robolectric only records the intent and does not start the activity, so the test builds
        // it and runs it through create, start and resume with setup().
        ActivityController<MaintenanceActivity> maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup();
        Activity m = maintenance.get();
        SurfaceView cctv = all(root(m), SurfaceView.class, new ArrayList<>()).get(0);
        SurfaceHolder holder = cctv.getHolder();
        // Robolectric's fake holder only stores the registered callbacks, so the test calls
        // surfaceCreated on each of them itself. It loops over a copy so that a callback that adds
        // or removes callbacks cannot break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(cctv).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        assertSame(cctv, runtime.vision().previewSurface());
        assertTrue(runtime.vision().isDetectionActive());
        // The wait ends once any ImageView shows a drawable.
        runUntil(() -> all(root(m), ImageView.class, new ArrayList<>()).stream().anyMatch(i -> i.getDrawable() != null), 10);

        // An unknown code starts a capture; sending without a weight is refused.
        stands.boards.command("scan A 4000000000555");
        runUntil(() -> shows(m, "Unknown barcode"), 10);
        click(m, "Send");
        // The expected text contains an em dash, which must match exactly.
        runUntil(() -> shows(m, "No weight yet — press Measure"), 5);
        stands.boards.command("weight 27");
        click(m, "Measure");
        // All three must show together: the weight just set on the boards, a size line in the
        // given range and the class.
        runUntil(() -> shows(m, "scale reads 27 g") && shows(m, "^2\\d\\d x 6\\d mm$") && shows(m, "PLASTIC"), 10);
        // A metal reading under the deposit's threshold does not make it a can.
        stands.boards.command("metal 20");
        // The expected result is that nothing changes, so there is no condition to poll; the test
        // waits a fixed time and checks once.
        AppRun.run(1000);
        assertTrue(shows(m, "PLASTIC"));
        click(m, "Send");
        runUntil(() -> shows(m, "Sent 4000000000555"), 15);
        assertTrue(backendHas(stands, "4000000000555"));
        // The taught article must appear both in the backend's list and in the local data source.
        assertEquals("P", DataSourceOperator.getInstance().queryBarCodeInfo("4000000000555").getMaterial());
        // A known code replays its window.
        stands.boards.command("scan B 4000000000017");
        runUntil(() -> shows(m, "Known article"), 10);
        // Without a third party in the template nothing is sent.
        runtime.template().setThirdPartyApiServer(null);
        stands.boards.command("scan A 4000000000562");
        runUntil(() -> shows(m, "Unknown barcode"), 10);
        // No new weight command is sent, because the boards keep the 27 g set earlier and Measure
        // reads it again.
        click(m, "Measure");
        runUntil(() -> shows(m, "scale reads 27 g") && shows(m, "^2\\d\\d x 6\\d mm$") && shows(m, "PLASTIC"), 10);
        click(m, "Send");
        runUntil(() -> shows(m, "No third-party backend in the template"), 10);

        click(m, "Lamp on");
        runUntil(() -> shows(m, "inspection light on"), 5);
        click(m, "Pause inference");
        assertTrue(runtime.vision().isInferencePaused());
        click(m, "Resume inference");
        click(m, "Start calibration");
        assertTrue(runtime.calibration().isRunning());
        AppRun.run(1500);
        click(m, "Stop calibration");
        assertFalse(runtime.calibration().isRunning());
        // After the run, exactly one file whose name starts with calibration-maintenance must be
        // in the log folder.
        assertTrue(new File(LogPaths.logDir()).list((d, n) -> n.startsWith("calibration-maintenance")).length == 1);

        // Leaving the tab hands the camera back to the launcher.
        maintenance.pause();
        assertSame(launcherPreview, runtime.vision().previewSurface());
        // Stop and destroy happen only after the pause check, so the handback is tied to pausing
        // alone.
        maintenance.stop().destroy();
    }

    private static boolean backendHas(AppRun.StandIns stands, String barcode) {
        // The whole article JSON is searched as text, so the barcode matches anywhere in it, even
        // inside a longer value.
        return stands.backend.articles().toString().contains(barcode);
    }
}
