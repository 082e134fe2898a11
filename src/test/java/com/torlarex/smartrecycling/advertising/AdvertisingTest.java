package com.torlarex.smartrecycling.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torlarex.backend.init.MachineLogin;
import com.torlarex.runtime.MachineHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import backend.BackendStandIn;
import caltevex.smartrecycling.base.common.StoragePaths;

/** The banner carousel and the idle screensaver, with the backend stand-in's two banners and one screen advert. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    /**
     * Moves the main looper's clock forward by this much and runs every task that falls due, so
     * timed advert changes happen without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerCarouselAndScreensaver() throws Exception {
        try (BackendStandIn backend = new BackendStandIn(0, Paths.get("stubs/backend/data"))) {
            MachineHosts.setBackendUrl("http://127.0.0.1:" + backend.port());
            // Login comes before refresh so the refresh can reach the backend.
            new MachineLogin().login("0CA1F2E3D4C5", "3007", "");
            // The first refresh downloads all three entries, and the second one later finds all
            // three cached.
            assertEquals("3 entries, 0 cached, 3 downloaded", Advertising.refresh());
            carousel();
        }
    }

    private void carousel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);

        // With two banners, each IMAGE_MILLIS step goes first → second → first.
        AdvertisingView banner = Advertising.playInto(host);
        String first = banner.current().getLocalCache();
        idle(AdvertisingView.IMAGE_MILLIS);
        String second = banner.current().getLocalCache();
        assertNotEquals(first, second);
        idle(AdvertisingView.IMAGE_MILLIS);
        assertEquals(first, banner.current().getLocalCache());
        idle(AdvertisingView.IMAGE_MILLIS);
        // A refresh reloads the carousel from its first entry.
        assertEquals("3 entries, 3 cached, 0 downloaded", Advertising.refresh());
        // Zero advances time but runs the tasks the refresh has already posted.
        idle(0);
        assertEquals(first, banner.current().getLocalCache());

        // The content root holds only the carousel host until the screensaver adds its overlay as
        // a second child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        boolean[] idleNow = {false};
        Advertising.enableScreensaver(activity, () -> idleNow[0]);
        // While the idle supplier returns false, a minute passes without any overlay.
        idle(60_000);
        assertEquals(1, content.getChildCount());
        idleNow[0] = true;
        idle(60_000);
        assertEquals(2, content.getChildCount());
        View overlay = content.getChildAt(1);
        assertTrue(((AdvertisingView) ((ViewGroup) overlay).getChildAt(0)).current().getLocalCache().endsWith("screen-orange.png"));
        // A click removes the overlay. Because the supplier still says idle, another minute brings
        // the overlay back.
        overlay.performClick();
        assertEquals(1, content.getChildCount());
        idle(60_000);
        assertEquals(2, content.getChildCount());

        // stop() removes the overlay, and two more minutes add none.
        Advertising.stop();
        assertEquals(1, content.getChildCount());
        idle(120_000);
        assertEquals(1, content.getChildCount());

        // Without a playable screen advert the screensaver keeps the screen as it is.
        for (File f : new File(StoragePaths.AD_IMAGE_DIR).listFiles()) if (f.getName().startsWith("screen")) f.delete();
        // With the screen files deleted and the machine always idle, no overlay must appear.
        Advertising.enableScreensaver(activity, () -> true);
        idle(60_000);
        assertEquals(1, content.getChildCount());
        Advertising.stop();
    }
}
