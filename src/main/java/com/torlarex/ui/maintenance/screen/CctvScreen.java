package com.torlarex.ui.maintenance.screen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.logic.vision.ContainerSizing;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.MachineVision;
import com.torlarex.runtime.SizeCalibrationRun;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.algorithm.deposit.DepositState;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.ui.maintenance.MaintenanceScreen;
import com.torlarex.ui.maintenance.R;

import eu.smartrecycling.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AI / CCTV tab. Top: the live camera view with the detections drawn over
 * it. Below: the teach card, the pipeline numbers per stage, the barcode
 * readers, size calibration and the inference pause; then the photo-eye
 * lamps, the machine's voice line and the machine controls. The camera is
 * borrowed only while this tab is shown and handed back when it closes.
 */
public final class CctvScreen implements MaintenanceScreen {

    private static final int ACCENT = 0xFF38BDF8;
    private static final int GOOD = 0xFF16A34A;
    private static final int LABEL = 0xFF94A3B8;
    private static final int OFF = 0xFF334155;
    private static final int VALUE = 0xFFE2E8F0;

    private LinearLayout host;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private SurfaceView camera;
    private ImageView annotated;
    private LinearLayout numbers;
    private LinearLayout readers;

    private Button pause;
    private Button calibration;
    private TextView[] eyeLamps;
    private TextView said;

    private ComponentActivity borrowedHost;
    private SurfaceView borrowedSurface;

    private long lastTickNanos;
    private long lastFrames;
    private long lastDecoded;
    private long lastDetections;
    private boolean detectionWasActive;

    private boolean shown;

    /** Event-bus listener, subscribed while the tab is shown. */
    private final EventBus.Listener listener = this::onEvent;

    /** The teach card, fed by every event. */
    private final ArticleTeach teach = new ArticleTeach();

    @Override public String id() { return "cctv"; }
    @Override public String title(Activity activity) { return activity.getString(R.string.maintenance_tab_cctv); }
    @Override public int icon() { return R.mipmap.menu_cctv; }
    @Override public int iconSelected() { return R.mipmap.cctv_en; }

    @Override public View create(Activity activity) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);

        // The 16:9 camera frame: the live surface, the annotated detections on top.
        FrameLayout frame = new AspectFrame(activity);
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(camera = new SurfaceView(activity), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        annotated = new ImageView(activity);
        annotated.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(annotated, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The NUMBERS in a scroller — the columns can out-grow the space.
        ScrollView numbersScroll = new ScrollView(activity);
        numbers = new LinearLayout(activity);
        numbers.setOrientation(LinearLayout.VERTICAL);
        int gap = dp(activity, 16);
        numbers.setPadding(gap, gap, gap, gap);
        numbersScroll.addView(numbers, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The numbers scroller and the controls scroller share the height left over, in the ratio
        // 6 : 7.
        page.addView(numbersScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 6f));

        // The four PHOTO-EYE lamps.
        page.addView(eyeBar(activity), new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 44)));

        // WHAT THE MACHINE SAYS — the live voice line (filled by say()).
        said = new TextView(activity);
        said.setTextColor(ACCENT);
        said.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        said.setTypeface(Typeface.MONOSPACE);
        said.setPadding(dp(activity, 14), dp(activity, 4), dp(activity, 14), dp(activity, 4));
        said.setSingleLine(true);
        page.addView(said, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Live hardware switches (MachineControls), in their own scroller.
        ScrollView controlsScroll = new ScrollView(activity);
        controlsScroll.addView(MachineControls.panel(activity, this::say));
        page.addView(controlsScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 7f));

        build(activity);
        return page;
    }

    private void takeTheCameraWhenTheSurfaceIsThere(final ComponentActivity host,
                                                    final MachineVision vision) {
        SurfaceHolder holder = camera.getHolder();
        // Attaching a preview to a surface that does not exist yet would fail. Without a valid
        // surface, the borrow waits for surfaceCreated.
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder h) {
                    h.removeCallback(this);
                    // The surface can appear after the tab has already closed. Borrowing then
                    // would take the camera from a screen that is no longer shown. The callback
                    // removes itself first, so it fires at most once.
                    if (shown) borrow(host, vision);
                }
                @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hgt) { }
                @Override public void surfaceDestroyed(SurfaceHolder h) { }
            });
        } else {
            borrow(host, vision);
        }
    }

    private void borrow(ComponentActivity host, MachineVision vision) {
        log("[CctvScreen.borrow] taking the camera onto this screen's surface");
        // Live preview on this screen, with detection switched on.
        vision.detachPreview();
        vision.attachPreview(host, camera);
        vision.setDetectionActive(true);
        say("camera on this screen");
    }

    // Diagnostics must never throw; a failing logger is ignored.
    private static void log(String s) {
        try { RvmLogger.i(s); } catch (Throwable ignore) { }
    }

    private void say(final String line) {
        // Before create() there is no voice line, and say() does nothing. The text is always set
        // on the UI thread.
        if (said == null) return;
        ui.post(() -> said.setText(line));
    }

    @Override public void onShown() {
        // Before create() has run there are no views to fill, so opening the tab does nothing.
        if (numbers == null) return;
        Activity activity = (Activity) numbers.getContext();
        boolean wasShown = shown;
        shown = true;
        log("[CctvScreen.onShown] the AI/CCTV tab is open — readers on, camera borrowed");
        MachineVision vision = visionOf();
        // THE CAMERA MOVES TO THIS SCREEN: preview and boxes into this tab's
        // views until the tab closes.
        if (vision != null && activity instanceof ComponentActivity) {
            ComponentActivity host = (ComponentActivity) activity;
            // The previous preview target and detection state must be captured before borrow()
            // detaches them, and only once while shown, so this tab never captures its own. onHidden
            // restores exactly these values.
            if (!wasShown) {
                borrowedHost = vision.previewHost();
                borrowedSurface = vision.previewSurface();
                detectionWasActive = vision.isDetectionActive();
            }
            vision.setDetectionListener(this::draw);
            // Borrow only once the surface really exists.
            takeTheCameraWhenTheSurfaceIsThere(host, vision);
        }

        // SCANNERS on while the tab is open, off again when it closes (see
        // onHidden); the result is reported on the UI thread.
        // The scanner switch runs through L88ManualControls.run. Its result comes back via
        // runOnUiThread and is shown on the voice line.
        L88ManualControls.run(() -> L88ManualControls.scanners(true), activity::runOnUiThread,
                res -> say(String.valueOf(res)));

        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null) runtime.algorithm().events().subscribe(listener);
        // Zeroing this makes the first tick after reopening skip the rates, so frames counted
        // while the tab was closed never show up as one large spike.
        lastTickNanos = 0; // first tick restarts the rate window
        // Removing any pending tick before posting keeps a single refresh loop running if onShown
        // is called twice.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    @Override public void onHidden() {
        shown = false;
        log("[CctvScreen.onHidden] the tab is closed — the camera goes back");
        ui.removeCallbacks(tick);
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null) runtime.algorithm().events().unsubscribe(listener);
        // SCANNERS go dark with the tab — unless a deposit is in progress.
        MachineRuntime machine = MachineRuntime.current();
        // A missing runtime or algorithm counts as idle, so the scanners are switched off. Any
        // other deposit state leaves them on.
        if (machine == null || machine.algorithm() == null || machine.algorithm().state() == DepositState.IDLE)
            new Thread(() -> L88ManualControls.scanners(false), "scanners-off").start();
        MachineVision vision = visionOf();
        if (vision == null) return;
        // HAND THE CAMERA BACK: listener off, preview detached, detection as
        // it was, and the previous preview restored.
        vision.setDetectionListener(null);
        vision.detachPreview();
        vision.setDetectionActive(detectionWasActive);
        if (borrowedHost != null && borrowedSurface != null)
            vision.attachPreview(borrowedHost, borrowedSurface);
        // These are cleared so that a second onHidden without a new onShown cannot reattach a
        // stale host or surface.
        borrowedHost = null;
        borrowedSurface = null;
    }

    // ---- build ----------------------------------------------------------

    private void build(Activity activity) {
        numbers.removeAllViews();
        // Sections flow into the column that is being built.
        host = numbers;
        // The rate rows are indexed 0..3 in the order row() adds them. Clearing here keeps those
        // indices matched to this build's rows.
        pipelineRows.clear();

        MachineVision vision = visionOf();
        if (vision == null) {
            TextView none = new TextView(activity);
            none.setText(activity.getString(R.string.maintenance_no_machine));
            none.setTextColor(0xFFEF4444);
            none.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            numbers.addView(none);
            return;
        }

        // Three columns in a row, read left to right.
        LinearLayout flex = new LinearLayout(activity);
        flex.setOrientation(LinearLayout.HORIZONTAL);
        numbers.addView(flex, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout learnsCol = column(activity, flex, 1.2f);
        LinearLayout pipeCol = column(activity, flex, 1f);
        LinearLayout readersCol = column(activity, flex, 1f);

        // LEARNS — the teach card.
        into(learnsCol);
        learnsCol.addView(teach.view(activity));

        // PIPELINE — the rate rows [0..3], in this order:
        into(pipeCol);
        section(activity, activity.getString(R.string.maintenance_cctv_pipeline));
        row(activity, "camera", "—");
        row(activity, "decoded", "—");
        row(activity, "detections", "—");
        row(activity, "dropped", "—");

        section(activity, activity.getString(R.string.maintenance_cctv_detector));
        TextView detector = new TextView(activity);
        detector.setText(vision.describeDetector());
        detector.setTextColor(VALUE);
        detector.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detector.setTypeface(Typeface.MONOSPACE);
        pipeCol.addView(detector);

        // READERS — the last code per reader.
        into(readersCol);
        section(activity, activity.getString(R.string.maintenance_cctv_readers));
        readers = new LinearLayout(activity);
        readers.setOrientation(LinearLayout.VERTICAL);
        readersCol.addView(readers);
        showReaders(activity);

        // CALIBRATION, then the inference pause.
        section(activity, activity.getString(R.string.maintenance_cctv_calibration));
        readersCol.addView(calibration = button(activity,
                activity.getString(R.string.maintenance_cctv_calibration_start), v -> toggleCalibration(activity)));
        readersCol.addView(pause = button(activity, pauseLabel(activity, vision), v -> togglePause(activity)));

        // Sections added after this point go back into the outer numbers column.
        into(numbers);
    }

    /** A numbers column in the tab's row: weight splits the width, a gap
     *  on the end side separates it from the next one. */
    private static LinearLayout column(Activity activity, LinearLayout row, float weight) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        // Zero width with a weight lets the columns split the row in proportion 1.2 : 1 : 1.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, weight);
        p.setMarginEnd(dp(activity, 16));
        row.addView(col, p);
        return col;
    }

    /** Switch which column subsequent section()/row() calls fill. */
    private void into(LinearLayout target) {
        host = target;
    }

    // ---- photo eyes ------------------------------------------------------

    /** Four lamps, one per photo eye: green while the eye reports true,
     *  repainted by onEvent on the UI thread. */
    private LinearLayout eyeBar(Activity activity) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 10), dp(activity, 4));
        eyeLamps = new TextView[4];
        for (int i = 0; i < 4; i++) {
            TextView eye = new TextView(activity);
            eye.setText(activity.getString(R.string.maintenance_cctv_eye) + " " + (i + 1));
            eye.setGravity(Gravity.CENTER);
            eye.setTextColor(VALUE);
            eye.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            eye.setTypeface(Typeface.DEFAULT_BOLD);
            eye.setBackgroundColor(OFF);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            // Every lamp but the first gets a 6 dp start margin, so the gaps fall only between
            // lamps.
            p.setMargins(i == 0 ? 0 : dp(activity, 6), 0, 0, 0);
            bar.addView(eye, p);
            eyeLamps[i] = eye;
        }
        return bar;
    }

    // ---- readers ---------------------------------------------------------

    private static final class Read {
        final String code; final boolean dm; final long atMillis;
        Read(String code, boolean dm) { this.code = code; this.dm = dm; atMillis = System.currentTimeMillis(); }
    }

    // DEDUP: only the LATEST read per source is kept — a fresh entry MOVES to
    // the end; the same code again inside repeatMillis is dropped. The map is
    // only touched on the UI thread.
    private static final long repeatMillis = 1500;
    private final LinkedHashMap<String, Read> lastReads = new LinkedHashMap<>();
    // The repaint is debounced: at most one pending post.
    private static final long redrawmillis = 200;
    private final AtomicBoolean readersDirty = new AtomicBoolean();

    private void onEvent(Event event) {
        // Every event also feeds the teach card.
        teach.onEvent(event);
        if (event instanceof InputEvent.BarcodeScanned) {
            InputEvent.BarcodeScanned b = (InputEvent.BarcodeScanned) event;
            noteRead(b.source, b.barcode, false);
        } else if (event instanceof InputEvent.DmCodeScanned) {
            InputEvent.DmCodeScanned d = (InputEvent.DmCodeScanned) event;
            noteRead(d.source, d.code, true);
        } else if (event instanceof InputEvent.PhotoEyesChanged && eyeLamps != null) {
            // The four photo-eye lamps, repainted on the UI thread.
            final boolean[] beams = {
                    ((InputEvent.PhotoEyesChanged) event).eye1,
                    ((InputEvent.PhotoEyesChanged) event).eye2,
                    ((InputEvent.PhotoEyesChanged) event).eye3,
                    ((InputEvent.PhotoEyesChanged) event).eye4
            };
            ui.post(() -> {
                // The lamp array and the beams array both hold four entries, eye 1 to eye 4.
                for (int i = 0; i < eyeLamps.length; i++)
                    eyeLamps[i].setBackgroundColor(beams[i] ? GOOD : OFF);
            });
        }
    }

    private void noteRead(final String source, final String code, final boolean dm) {
        if (code == null) return;
        // Events arrive off the UI thread; continue on it.
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post(() -> noteRead(source, code, dm)); return; }

        String key = source == null ? "unknown reader" : source;
        Read last = lastReads.get(key);
        // Only the same code from the same source within 1500 ms is dropped. A different code
        // passes at once. A dropped repeat does not renew atMillis, so a code read at t=0, 1000
        // and 1600 ms is kept at 0 and at 1600.
        if (last != null && code.equals(last.code)
                && System.currentTimeMillis() - last.atMillis < repeatMillis) return;

        // Calling put on an existing key keeps its old position in a LinkedHashMap. Removing it
        // first moves the source to the end, so iteration order runs from least to most recently
        // updated reader.
        lastReads.remove(key);    // remove it to move it
        lastReads.put(key, new Read(code, dm));

        log("[CctvScreen.noteRead] " + key + " read " + code + (dm ? " (DM)" : ""));

        // When a ninth source arrives, the first entry, the reader updated longest ago, is
        // evicted.
        while (lastReads.size() > 8) {  // keep the last 8 readers
            Iterator<String> first = lastReads.keySet().iterator();
            first.next();
            first.remove();
        }

        // No panel, or a repaint is already queued — that one shows this read
        // too, redrawmillis later.
        if (readers == null || !readersDirty.compareAndSet(false, true)) return;
        ui.postDelayed(() -> {
            // The flag is cleared before repainting, so any read arriving afterwards queues a
            // fresh repaint.
            readersDirty.set(false);
            if (readers != null) showReaders((Activity) readers.getContext());
        }, redrawmillis);
    }

    private void showReaders(Activity activity) {
        if (readers == null) return;
        readers.removeAllViews();
        if (lastReads.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText(activity.getString(R.string.maintenance_cctv_readers_none));
            none.setTextColor(LABEL);
            none.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            readers.addView(none);
            return;
        }
        // Colour follows FRESHNESS: read within the last 5 s = green, older
        // ones in the normal value colour.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Read> entry : lastReads.entrySet()) {
            Read read = entry.getValue();
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
            TextView source = new TextView(activity);
            source.setText(entry.getKey());
            source.setTextColor(LABEL);
            source.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.addView(source, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.1f));
            TextView code = new TextView(activity);
            code.setText(read.code + (read.dm ? " (DM)" : ""));
            // Freshness is judged only when the list is repainted. A row drawn green stays green
            // until the next read or the next build causes a repaint.
            boolean fresh = (now - read.atMillis) < 5000;
            code.setTextColor(fresh ? GOOD : VALUE);
            code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            code.setTypeface(Typeface.MONOSPACE);
            code.setGravity(Gravity.END);
            row.addView(code, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.4f));
            readers.addView(row);
        }
    }

    // ---- tick -----------------------------------------------------------

    private final List<TextView> pipelineRows = new ArrayList<>();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Once the tab is hidden, the loop stops by not posting itself again.
            if (!shown) return;
            refresh();
            // Refresh twice a second while the tab is shown.
            ui.postDelayed(this, 500);
        }
    };

    private void refresh() {
        MachineVision vision = visionOf();
        if (vision == null || numbers == null) return; // not built yet, or no machine
        long now = System.nanoTime();
        // Seconds since the last refresh; 0 on the first one, so the rates
        // only show from the second tick on.
        double dt = lastTickNanos == 0 ? 0 : (now - lastTickNanos) / 1e9;
        long f = vision.frameCount(), d = vision.decodedCount(), k = vision.detectionCount();
        // Rates are written only when at least 0.2 s has passed. On the first tick after onShown
        // dt is 0, so the rows keep "—" instead of dividing by zero. At the normal 500 ms pace, 30
        // new frames give 30 / 0.5 = "60.0/s".
        if (dt >= 0.2) {
            value(0, rate(f - lastFrames, dt));
            value(1, rate(d - lastDecoded, dt));
            value(2, rate(k - lastDetections, dt));
            value(3, String.valueOf(vision.droppedCount()));
        }
        // The baselines move forward on every refresh, even when no rate was written. Each rate
        // therefore covers only the interval since the previous call, never the time the tab was
        // hidden.
        lastTickNanos = now; lastFrames = f; lastDecoded = d; lastDetections = k;
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null && calibration != null) {
            Activity activity = (Activity) numbers.getContext();
            SizeCalibrationRun c = runtime.calibration();
            calibration.setText(activity.getString(c.isRunning()
                    ? R.string.maintenance_cctv_calibration_stop
                    : R.string.maintenance_cctv_calibration_start));
        }
    }

    /** Detection thread → here → into the annotated view, on the UI thread. */
    private void draw(Bitmap bitmap) {
        // Frames that arrive before create() has built the view are dropped.
        if (bitmap == null || annotated == null) return;
        ui.post(() -> {
            try {
                // The bitmap may have been recycled, or the tab closed, between post and run.
                // Either case drops the frame, and a failing setImageBitmap is ignored.
                if (!shown || bitmap.isRecycled()) return;
                annotated.setImageBitmap(bitmap);
            } catch (Throwable ignore) { }
        });
    }

    private static MachineVision visionOf() {
        MachineRuntime runtime = MachineRuntime.current();
        return runtime == null ? null : runtime.vision();
    }

    private void toggleCalibration(Activity activity) {
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime == null) return;
        SizeCalibrationRun calibration = runtime.calibration();
        if (calibration.isRunning()) calibration.stop();
        else calibration.start("maintenance", ContainerSizing.FRAME_WIDTH_PX);
        // The calibration button label is updated at once rather than waiting up to 500 ms for the
        // next tick.
        refresh();
    }

    private void togglePause(Activity activity) {
        MachineVision vision = visionOf();
        if (vision == null || pause == null) return;
        vision.setInferencePaused(!vision.isInferencePaused());
        // The label is read back from the vision object, so it shows the state that actually took
        // effect.
        pause.setText(pauseLabel(activity, vision));
    }

    private static String pauseLabel(Activity activity, MachineVision vision) {
        return activity.getString(vision.isInferencePaused()
                ? R.string.maintenance_cctv_inference_resume
                : R.string.maintenance_cctv_inference_pause);
    }

    // ---- building blocks -----------------------------------------------

    private static String rate(long count, double dt) {
        // The caller guarantees dt is at least 0.2 s, so this never divides by zero.
        return String.format(Locale.ROOT, "%.1f/s", count / dt);
    }

    private void value(int index, String text) {
        // Out-of-range indexes are ignored. With no machine, build() returns before any row is
        // added, so every value() call does nothing.
        if (index < 0 || index >= pipelineRows.size()) return;
        pipelineRows.get(index).setText(text);
    }

    private void section(Activity activity, String text) {
        TextView heading = new TextView(activity);
        heading.setText(text);
        heading.setTextColor(ACCENT);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        // The first heading in a column gets no top padding. Later headings get 18 dp to separate
        // them from the section above.
        heading.setPadding(0, dp(activity, host.getChildCount() == 0 ? 0 : 18), 0, dp(activity, 8));
        host.addView(heading);
    }

    private void row(Activity activity, String label, String value) {
        pipelineRows.add(rowValue(activity, label, value));
    }

    private TextView rowValue(Activity activity, String label, String value) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(LABEL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        line.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView number = new TextView(activity);
        number.setText(value);
        number.setTextColor(VALUE);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        number.setTypeface(Typeface.MONOSPACE);
        number.setGravity(Gravity.END);
        line.addView(number, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        host.addView(line);
        return number;
    }

    private Button button(Activity activity, String text, View.OnClickListener click) {
        Button plain = MachineControls.plain(activity, text);
        plain.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 56));
        p.setMargins(0, dp(activity, 8), 0, 0);
        plain.setLayoutParams(p);
        return plain;
    }

    /** A 16:9 frame: the height always follows the measured width. */
    private static final class AspectFrame extends FrameLayout {
        AspectFrame(Activity activity) { super(activity); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The height is fixed from the measured width: a width of 1280 px gives 1280 * 9 / 16
            // = 720 px.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY));
        }
    }

    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
