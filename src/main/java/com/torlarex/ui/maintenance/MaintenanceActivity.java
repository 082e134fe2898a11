/*
 * Shows a tab bar above a page that holds the selected maintenance screen. onCreate builds one tab
 * per screen and selects the first. select swaps the page content, reuses each screen's view once
 * it is built, and updates the tab icons. onShown and onHidden reach a screen only while the
 * activity is resumed: select sends them then, and onResume and onPause send them to the current
 * screen.
 */
package com.torlarex.ui.maintenance;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.torlarex.ui.maintenance.screen.CctvScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The operator's maintenance screen: a tab bar over the maintenance screens. */
public class MaintenanceActivity extends ComponentActivity {

    /**
     * The order of this list is the tab order, and its first entry is shown on start.
     */
    private final List<MaintenanceScreen> screens = Collections.singletonList(new CctvScreen());
    /**
     * Each screen's view is built once, on its first selection, and kept here for later
     * selections.
     */
    private final Map<MaintenanceScreen, View> views = new HashMap<>();
    private final Map<MaintenanceScreen, TextView> tabs = new HashMap<>();
    private FrameLayout page;
    private MaintenanceScreen current;
    /**
     * Without this flag, select during onCreate would call onShown before the activity is visible,
     * and a tab switch while paused would pair hide and show calls wrongly.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        for (MaintenanceScreen screen : screens) {
            TextView tab = new TextView(this);
            tab.setText(screen.title(this));
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCompoundDrawablePadding(8);
            tab.setOnClickListener(v -> select(screen));
            bar.addView(tab);
            tabs.put(screen, tab);
        }
        root.addView(bar);
        page = new FrameLayout(this);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // At this point resumed is still false, so the first screen's view is attached but it gets
        // onShown only from onResume.
        select(screens.get(0));
    }

    /** Hides the tab that is shown, swaps in the chosen one's view (built once) and shows it. */
    private void select(MaintenanceScreen screen) {
        // Selecting the tab that is already shown does nothing, so no hide and show pair is sent.
        if (screen == current) return;
        if (current != null && resumed) current.onHidden();
        current = screen;
        page.removeAllViews();
        page.addView(views.computeIfAbsent(screen, s -> s.create(this)));
        for (Map.Entry<MaintenanceScreen, TextView> tab : tabs.entrySet()) {
            MaintenanceScreen s = tab.getKey();
            // The chosen tab gets the selected icon and every other tab gets its plain icon; the
            // zeros leave the top, right and bottom drawables empty.
            tab.getValue().setCompoundDrawablesWithIntrinsicBounds(s == screen ? s.iconSelected() : s.icon(), 0, 0, 0);
        }
        if (resumed) screen.onShown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Relies on onCreate having selected a screen, so current is never null here.
        current.onShown();
    }

    @Override
    protected void onPause() {
        resumed = false;
        current.onHidden();
        super.onPause();
    }
}
