/*
 * Offers static helpers for the maintenance screens: a dp-to-pixel conversion, a plain button, and
 * a panel of manual hardware switches. panel adds one button per control of the manual-controls
 * class, in a fixed order: belt stages, belt stop, compactor, sorter, servos, lamp, entrance ring
 * colours, scanners, weight and stop all. Every button hands its work to L88ManualControls.run
 * together with the activity's UI-thread runner, so the result reaches the say callback as text on
 * the screen's thread.
 */
package com.torlarex.ui.maintenance.screen;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.hardware.init.L88ManualControls.EntranceColor;
import com.torlarex.hardware.init.L88ManualControls.Result;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The operator's hardware switches, and the buttons and sizes the maintenance screens share. */
final class MachineControls {

    private MachineControls() {
    }

    /**
     * Converts density-independent pixels to pixels through the display metrics, and the int cast
     * truncates. For example, 8 dp at density 2.0 gives 16 px, and at density 1.5 gives 12 px.
     */
    static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    static Button plain(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        // Keeps the label's own letter case instead of the button's default capitals.
        button.setAllCaps(false);
        return button;
    }

    /** A list of switches; each runs its control off the screen's thread and says the result. */
    static View panel(Activity activity, Consumer<String> say) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Indexed as stage - 1, so the loop below reads entries 0 to 4 and needs at least five
        // speeds.
        float[] speeds = L88ManualControls.beltSpeeds();
        for (int stage = 1; stage <= 5; stage++) {
            int s = stage;
            // Rounds the speed to a whole number, so 12.6 shows as " (13)"; Locale.ROOT keeps the
            // digits the same on every device locale.
            String speed = String.format(Locale.ROOT, " (%.0f)", speeds[stage - 1]);
            // s is a per-iteration copy because the lambda needs an effectively final value. Each
            // stage gets a forward and a reverse button, which makes ten belt buttons in all.
            add(activity, panel, "Belt ▶ " + stage + speed, () -> L88ManualControls.belt(L88ManualControls.FORWARD, s), say);
            add(activity, panel, "Belt ◀ " + stage + speed, () -> L88ManualControls.belt(L88ManualControls.REVERSE, s), say);
        }
        // The stop call takes no stage, so one button stops the belt at any speed.
        add(activity, panel, "Belt stop", () -> L88ManualControls.belt(L88ManualControls.STOP), say);
        add(activity, panel, "Compactor ▶", () -> L88ManualControls.compactor(L88ManualControls.FORWARD), say);
        add(activity, panel, "Compactor ◀", () -> L88ManualControls.compactor(L88ManualControls.REVERSE), say);
        add(activity, panel, "Compactor stop", () -> L88ManualControls.compactor(L88ManualControls.STOP), say);
        add(activity, panel, "Sorter left", L88ManualControls::sorterLeft, say);
        add(activity, panel, "Sorter middle", L88ManualControls::sorterMiddle, say);
        add(activity, panel, "Sorter right", L88ManualControls::sorterRight, say);
        add(activity, panel, "Sorter zero", L88ManualControls::sorterZero, say);
        add(activity, panel, "Sorter servo", L88ManualControls::sorterServo, say);
        add(activity, panel, "Compactor servo", L88ManualControls::compactorServo, say);
        add(activity, panel, "Lamp on", () -> L88ManualControls.light(true), say);
        add(activity, panel, "Lamp off", () -> L88ManualControls.light(false), say);
        // One ring button per EntranceColor constant, in declaration order, labelled with the
        // constant's lower-case name.
        for (EntranceColor colour : EntranceColor.values()) {
            add(activity, panel, "Ring " + colour.name().toLowerCase(Locale.ROOT), () -> L88ManualControls.entranceLight(colour), say);
        }
        add(activity, panel, "Scanners on", () -> L88ManualControls.scanners(true), say);
        add(activity, panel, "Scanners off", () -> L88ManualControls.scanners(false), say);
        add(activity, panel, "Weight", L88ManualControls::weight, say);
        add(activity, panel, "Stop all", L88ManualControls::stopAll, say);
        return panel;
    }

    private static void add(Activity activity, LinearLayout panel, String label, Supplier<Result> work, Consumer<String> say) {
        Button button = plain(activity, label);
        // String.valueOf turns a null result into the text "null" instead of throwing.
        button.setOnClickListener(v -> L88ManualControls.run(work, activity::runOnUiThread, r -> say.accept(String.valueOf(r))));
        panel.addView(button);
    }
}
