package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.view.View;

/** One tab of the maintenance screen. */
public interface MaintenanceScreen {
    String id();

    String title(Activity activity);

    int icon();

    int iconSelected();

    /** Builds the tab's view; called once, before the first {@link #onShown()}. */
    View create(Activity activity);

    void onShown();

    void onHidden();
}
