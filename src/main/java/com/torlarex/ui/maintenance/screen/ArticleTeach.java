package com.torlarex.ui.maintenance.screen;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.MachineVision;
import com.torlarex.smartrecycling.algorithm.deposit.DepositConfig;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;
import com.torlarex.thirdparty.init.ThirdPartyArticleTeach;
import com.torlarex.ui.maintenance.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.utils.DataSourceOperator;

/**
 * Article teach  -  capture, review and submit an article.
 *
 * <p>Scanning a barcode the machine already knows plays back its stored window and
 * sends nothing. Scanning an unknown one starts a capture: weigh it, size it and
 * classify it.
 *
 * <p>Nothing is teachable until it has all four legs: barcode, weight, size and
 * material. Then the operator presses send, the article goes out through
 * {@link ThirdPartyArticleTeach} and is stored locally as well.
 */
final class ArticleTeach {

    /* ---- palette ---- */
    private static final int GOOD = 0xFF16A34A, ACCENT = 0xFF38BDF8, BAD = 0xFFEF4444, LABEL = 0xFF94A3B8, VALUE = 0xFFE2E8F0;

    /** Tolerances around a measured article: weight -15/+10 g, height ±30 mm, length ±10 mm. */
    private static final int WEIGHT_BELOW_G = 15, WEIGHT_ABOVE_G = 10;
    private static final int HEIGHT_TOLERANCE_MM = 30, LENGTH_TOLERANCE_MM = 10;
    private static final String DASH = "—";

    private TextView barcodeView, weightView, sizeView, materialView, state;
    private Button send;

    private String barcode;
    private Integer weightGrams;
    private Integer lengthMm;
    private Integer heightMm;
    private String material; // "A" aluminium · "P" plastic
    /** True while capturing an unknown article; a known article is only replayed. */
    private boolean collecting;

    /**
     * Work posted here runs on the main thread, the only one that may touch the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Background barcode lookups, kept off the UI thread. */
    private final ExecutorService lookups = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a pending lookup never keeps the process alive.
        Thread t = new Thread(r, "teach-lookup");
        t.setDaemon(true);
        return t;
    });
    /**
     * A pen that lingers over the same code must not re-run the same lookup every second.
     * Keyed on the barcode itself, so a different code always goes through and the
     * repeat is held off only for a moment.
     */
    private volatile String lastLooked;
    private volatile long lastLookedAtMillis;
    private static final long LOOKUP_REPEAT_MILLIS = 1500;

    /* ================================================================== build */

    View view(Activity host) {
        LinearLayout col = new LinearLayout(host);
        col.setOrientation(LinearLayout.VERTICAL);

        col.addView(section(host, host.getString(R.string.maintenance_teach_title)));

        barcodeView = row(host, col, "barcode");
        weightView = row(host, col, "weight");
        sizeView = row(host, col, "length x height");
        materialView = row(host, col, "material");

        state = new TextView(host);
        state.setTextColor(LABEL);
        state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        state.setPadding(0, MachineControls.dp(host, 6), 0, MachineControls.dp(host, 6));
        col.addView(state);

        Button begin = MachineControls.plain(host, host.getString(R.string.maintenance_teach_new));
        begin.setOnClickListener(v -> begin(host));
        col.addView(begin, buttonSize(host));

        Button measure = MachineControls.plain(host, host.getString(R.string.maintenance_teach_measure));
        measure.setOnClickListener(v -> measure(host));
        col.addView(measure, buttonSize(host));

        send = MachineControls.plain(host, host.getString(R.string.maintenance_teach_send));
        send.setOnClickListener(v -> send(host));
        col.addView(send, buttonSize(host));

        /* Start with empty rows and the prompt to begin. */
        clear(host);
        return col;
    }

    /* ================================================================= events */

    /**
     * Fed by the maintenance activity. A scanned barcode is looked up on a worker
     * thread and plays back when known. While collecting, each measurement event
     * fills whichever leg it brings.
     */
    void onEvent(Event event) {
        if (event instanceof InputEvent.BarcodeScanned) {
            look(((InputEvent.BarcodeScanned) event).barcode);
            return;
        }
        // Barcodes are handled even when idle. Measurements count only during a capture.
        if (!collecting) return;
        if (event instanceof InputEvent.WeightStable) {
            weightGrams = ((InputEvent.WeightStable) event).grams;
        } else if (event instanceof InputEvent.VisionSized) {
            lengthMm = ((InputEvent.VisionSized) event).lengthMm;
            heightMm = ((InputEvent.VisionSized) event).heightMm;
        } else if (event instanceof InputEvent.VisionClassified) {
            InputEvent.VisionClassified it = (InputEvent.VisionClassified) event;
            if (it.material != null && it.material != Material.UNKNOWN) {
                /* Unknown answers nothing; anything but aluminium counts as plastic. */
                material = it.material == Material.ALUMINIUM ? "A" : "P";
            }
        } else if (event instanceof InputEvent.MetalMeasured) {
            /* The metal detector has its own opinion; it cannot say "plastic", only
               that it saw nothing metallic. Never un-answer a confident reading
               with an absence. */
            Integer frequency = ((InputEvent.MetalMeasured) event).frequency;
            // The material goes to whichever reading arrives last. A classifier answer after this
            // can still turn "A" back into "P", but a frequency of null or under the deposit's
            // metal threshold changes nothing.
            if (frequency != null && frequency >= new DepositConfig().metalThreshold) material = "A";
        } else return;
        ui.post(this::show);
    }

    private void look(String scanned) {
        if (scanned == null || scanned.trim().isEmpty()) return;
        String code = scanned.trim();
        /* Collapse repeats inside a short window without losing a *distinct* code. */
        long now = System.currentTimeMillis();
        // Example: a code accepted at 0 s is dropped at 1.2 s and looked up again at 1.6 s. The
        // clock only restarts on an accepted lookup, so a pen rescanning every second still gets
        // through at 0 s, 2 s, 4 s. A different code is never held off.
        if (code.equals(lastLooked) && now - lastLookedAtMillis < LOOKUP_REPEAT_MILLIS) return;
        lastLooked = code;
        lastLookedAtMillis = now;
        lookups.execute(() -> {
            BarCodeInfo known = null;
            try {
                known = DataSourceOperator.getInstance().queryBarCodeInfo(code);
            } catch (Throwable ignored) {
            }
            BarCodeInfo hit = known;
            ui.post(() -> {
                if (hit != null) showKnown(hit);
                else {
                    // begin() ignores its host, so null is fine here. It also wipes the barcode,
                    // so the code is set after it. If a capture is already running, its other legs
                    // are kept and only the barcode is replaced.
                    if (!collecting) begin(null);
                    barcode = code;
                    show();
                    sayRes(R.string.maintenance_teach_unknown, ACCENT);
                }
            });
        });
    }

    private void showKnown(BarCodeInfo info) {
        /* It already exists: replay the window and send nothing. */
        collecting = false;
        barcode = info.getBarcode();
        weightGrams = null;
        lengthMm = null;
        heightMm = null;
        // The stored material is kept, so the rows show the stored values rather than the cleared
        // fields.
        material = info.getMaterial();
        if (barcodeView == null) return;
        set(barcodeView, info.getBarcode());
        set(weightView, window(info.getWeightMin(), info.getWeightMax(), "g"));
        set(sizeView, window(info.getLengthMin(), info.getLengthMax(), "mm") + "  x  " + window(info.getHeightMin(), info.getHeightMax(), "mm"));
        set(materialView, (info.getMaterial() == null ? DASH : info.getMaterial()) + (info.getName() == null ? "" : "  " + info.getName()));
        sayRes(R.string.maintenance_teach_known, GOOD);
    }

    private static String window(Integer lo, Integer hi, String unit) {
        if (lo == null && hi == null) return DASH;
        // A missing bound shows as 0: window(null, 120, "g") gives "0–120 g".
        return (lo == null ? 0 : lo) + "–" + (hi == null ? 0 : hi) + " " + unit;
    }

    /* ================================================================= input */

    /** Start a teach: clear the capture, ask for the product on the belt. */
    private void begin(Activity host) {
        barcode = null;
        weightGrams = null;
        lengthMm = null;
        heightMm = null;
        material = null;
        collecting = true;
        show();
        sayRes(R.string.maintenance_teach_place, ACCENT);
    }

    /**
     * Start the vision measurements and read the weight back on a worker thread.
     */
    private void measure(Activity host) {
        if (!collecting) {
            say(host.getString(R.string.maintenance_teach_press_new), BAD);
            return;
        }
        MachineRuntime runtime = MachineRuntime.current();
        MachineVision vision = runtime == null ? null : runtime.vision();
        if (vision != null) {
            // These only start the vision work. Size and material are filled in by onEvent, not
            // here.
            vision.startSizeMeasurement();
            vision.startClassification();
        }
        // Each press starts its own weight thread. A reading that does not parse leaves the
        // previous weight in place.
        new Thread(() -> {
            L88ManualControls.Result reading = L88ManualControls.weight();
            Integer grams = grams(reading.badge);
            ui.post(() -> {
                if (grams != null) weightGrams = grams; // keep the previous figure when none was read
                show();
                say(String.valueOf(reading), grams == null ? BAD : ACCENT);
            });
        }, "teach-weight").start();
        say(host.getString(R.string.maintenance_teach_measuring), ACCENT);
    }

    /** Pull the grams out of {@link L88ManualControls.Result#badge} -  the figure, not the unit word. */
    private static Integer grams(String badge) {
        if (badge == null) return null;
        // Keeps digits and minus signs: "152 g" gives 152. "-3 g" gives -3, which missing()
        // rejects. Anything like "1-2" fails to parse and gives null.
        String digits = badge.replaceAll("[^0-9-]", "");
        try {
            return digits.isEmpty() ? null : Integer.valueOf(digits);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /* ================================================================== send */

    private void send(Activity host) {
        String reason = missing(host);
        if (reason != null) {
            say(reason, BAD);
            return;
        }
        MachineRuntime runtime = MachineRuntime.current();
        DevConfigEntity template = runtime == null ? null : runtime.template();
        DevConfigEntity.ThirdPartyApiServer server = template == null ? null : template.getThirdPartyApiServer();
        if (server == null) {
            say(host.getString(R.string.maintenance_teach_no_backend), BAD);
            return;
        }
        // The article is built here on the main thread, so the worker sends a fixed copy; events
        // that arrive during the send cannot change what goes out.
        BarCodeInfo article = article();
        // Disabled until the worker reports back, so a second press cannot send the same article
        // twice. Both outcomes enable it again.
        send.setEnabled(false);
        say(host.getString(R.string.maintenance_teach_sending), ACCENT);

        new Thread(() -> {
            try {
                /* The window stored is -15/+10 g, ±10 mm length and ±30 mm height around
                   exactly these numbers, not the bare reading. */
                new ThirdPartyArticleTeach().send(server, BarcodeStore.currentVersion(), wire(article));
                /* Store locally too, so the next scan finds it. */
                DataSourceOperator.getInstance().insertBarCodeInfoToDb(article);
                ui.post(() -> {
                    // After a successful send, another press only gets the "press new" prompt
                    // until a new capture starts.
                    collecting = false;
                    send.setEnabled(true);
                    say(host.getString(R.string.maintenance_teach_sent) + " " + article.getBarcode(), GOOD);
                });
            } catch (Throwable e) {
                ui.post(() -> {
                    send.setEnabled(true);
                    say(String.valueOf(e.getMessage()), BAD);
                });
            }
        }, "teach-send").start();
    }

    /** The first leg still missing, or null when all four are there. */
    private String missing(Activity host) {
        // The checks run in this order, so the operator is told about the first missing leg only.
        // A weight or size of 0 or less counts as missing.
        if (!collecting) return host.getString(R.string.maintenance_teach_press_new);
        if (barcode == null || barcode.trim().isEmpty()) return host.getString(R.string.maintenance_teach_need_barcode);
        if (weightGrams == null || weightGrams <= 0) return host.getString(R.string.maintenance_teach_need_weight);
        if (lengthMm == null || lengthMm <= 0 || heightMm == null || heightMm <= 0)
            return host.getString(R.string.maintenance_teach_need_size);
        if (material == null) return host.getString(R.string.maintenance_teach_need_material);
        return null;
    }

    /**
     * Only called after missing() returned null, so every leg is set and the unboxing below never
     * meets null.
     */
    private BarCodeInfo article() {
        BarCodeInfo info = new BarCodeInfo();
        info.setBarcode(barcode.trim());
        info.setMaterial(material);
        // Container type and name come from the material alone; anything but "A" is treated as a
        // bottle.
        info.setContainerType("A".equals(material) ? "C" : "B");
        info.setName("A".equals(material) ? "Cans" : "Bottle");
        // Example: 30 g becomes 15–40 g. A length of 66 mm becomes 56–76 mm and a height of 120 mm
        // becomes 90–150 mm. Lower bounds clamp at 0, so 10 g gives 0–20 g.
        info.setWeightMax(weightGrams + WEIGHT_ABOVE_G);
        info.setWeightMin(Math.max(weightGrams - WEIGHT_BELOW_G, 0));
        info.setLengthMax(lengthMm + LENGTH_TOLERANCE_MM);
        info.setLengthMin(Math.max(lengthMm - LENGTH_TOLERANCE_MM, 0));
        info.setHeightMax(heightMm + HEIGHT_TOLERANCE_MM);
        info.setHeightMin(Math.max(heightMm - HEIGHT_TOLERANCE_MM, 0));
        info.setDMRecognitionType("N");
        return info;
    }

    /** The field map sent to the back-end. */
    private static Map<String, Object> wire(BarCodeInfo info) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("barcode", info.getBarcode());
        fields.put("name", info.getName());
        fields.put("material", info.getMaterial());
        fields.put("containerType", info.getContainerType());
        fields.put("weightMin", info.getWeightMin());
        fields.put("weightMax", info.getWeightMax());
        fields.put("lengthMin", info.getLengthMin());
        fields.put("lengthMax", info.getLengthMax());
        fields.put("heightMin", info.getHeightMin());
        fields.put("heightMax", info.getHeightMax());
        fields.put("DMRecognitionType", info.getDMRecognitionType());
        return fields;
    }

    /* =================================================================== view */

    private void show() {
        // Before view() has run, the captured fields are still updated; they just are not drawn.
        if (barcodeView == null) return;
        set(barcodeView, barcode);
        set(weightView, weightGrams == null ? null : weightGrams + " g");
        set(sizeView, lengthMm == null || heightMm == null ? null : lengthMm + " x " + heightMm + " mm");
        set(materialView, material == null ? null : "A".equals(material) ? "ALUMINIUM" : "PLASTIC");
    }

    private void clear(Activity host) {
        show();
        say(host.getString(R.string.maintenance_teach_press_new), LABEL);
    }

    private void sayRes(int resId, int color) {
        if (state == null) return;
        say(state.getContext().getString(resId), color);
    }

    private void say(String text, int color) {
        if (state == null) return;
        state.setText(text);
        state.setTextColor(color);
    }

    private static void set(TextView view, String value) {
        view.setText(value == null ? DASH : value);
        // An empty value shows a dash in a dimmer colour than real values.
        view.setTextColor(value == null ? 0xFF64748B : VALUE);
    }

    private static TextView section(Activity host, String title) {
        TextView t = new TextView(host);
        t.setText(title);
        t.setTextColor(ACCENT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, MachineControls.dp(host, 8));
        return t;
    }

    /** A label/value line, returning the value view that fills in later. */
    private static TextView row(Activity host, LinearLayout col, String label) {
        LinearLayout line = new LinearLayout(host);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, MachineControls.dp(host, 3), 0, MachineControls.dp(host, 3));

        TextView name = new TextView(host);
        name.setText(label);
        name.setTextColor(LABEL);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView value = new TextView(host);
        value.setTextColor(VALUE);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        value.setTypeface(Typeface.MONOSPACE);
        value.setGravity(Gravity.END);
        line.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        col.addView(line);
        return value;
    }

    private static LinearLayout.LayoutParams buttonSize(Activity host) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MachineControls.dp(host, 56));
        p.setMargins(0, MachineControls.dp(host, 8), 0, 0);
        return p;
    }
}
