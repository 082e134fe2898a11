package com.torlarex.smartrecycling.advertising;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torlarex.data.entity.AdEntity;

import java.util.List;

/**
 * Advertising facade.
 *
 * <p>The host app wires advertising in and drives its lifecycle from its own
 * activities:
 *
 * <pre>{@code
 *   playInto(adHost);                      // start the carousel
 *   enableScreensaver(this, idleFn);       // opt into the idle screensaver
 *   onTouch(ev) / onUserInteraction();     // reset the idle countdown
 *   refresh();                             // re-pull entries + download media
 * }</pre>
 */
public final class Advertising {
    private static final long SCREENSAVER_IDLE_MILLIS = 60_000L;

    private static volatile AdvertisingView banner;
    private static volatile ScreensaverController screensaver;

    private Advertising() {
    }

    // ==================== Carousel ====================

    /**
     * Drop a {@link AdvertisingSlot#BANNER banner} carousel into the given
     * container and start it. The new view becomes the carousel that
     * {@link #refresh()} and {@link #stop()} act on.
     *
     * @return the advertising view (the host may also keep a reference and call
     *         {@link AdvertisingView#stop()} / {@link AdvertisingView#reload()})
     */
    public static AdvertisingView playInto(ViewGroup host) {
        if (host == null) {
            return null;
        }
        AdvertisingView view = new AdvertisingView(host.getContext(), AdvertisingSlot.BANNER);
        host.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the most recent view is kept. refresh() and stop() act on this one, not on views
        // from earlier calls.
        banner = view;
        view.reload();
        return view;
    }

    // ==================== Screensaver ====================

    /**
     * Opt in to the idle screensaver: after {@code ~60s} without
     * {@link #onUserInteraction()}/{@link #onTouch}, and provided
     * {@code idleCondition.isIdle()} holds (e.g. no cabinet door open), a
     * full-screen {@link AdvertisingSlot#SCREEN} carousel covers the window.
     */
    public static void enableScreensaver(Activity activity, IdleCondition idleCondition) {
        if (activity == null) {
            return;
        }
        // Releases any previous controller first, so there is only ever one idle timer and one
        // overlay.
        disableScreensaver();
        screensaver = new ScreensaverController(activity, idleCondition, SCREENSAVER_IDLE_MILLIS);
        screensaver.arm();
    }

    /** Opt out of the screensaver (removes the overlay and the idle timer). */
    public static void disableScreensaver() {
        ScreensaverController controller = screensaver;
        // The field is cleared before release(), so a concurrent onUserInteraction() cannot re-arm
        // the controller being torn down.
        screensaver = null;
        if (controller != null) {
            controller.release();
        }
    }

    /**
     * Reset the idle countdown and dismiss the screensaver. The host calls this
     * from its views' touch listeners.
     */
    public static void onUserInteraction() {
        ScreensaverController controller = screensaver;
        if (controller != null) {
            controller.onInteraction();
        }
    }

    /** Convenience: resets only on touch-down. */
    public static void onTouch(MotionEvent event) {
        // Only ACTION_DOWN counts, so a drag or multi-event gesture resets the countdown once
        // rather than per move.
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            onUserInteraction();
        }
    }

    // ==================== Model refresh ====================

    /**
     * Pull the advertising list and prefetch its media (see
     * {@link AdvertisingRepository#refresh()}); on success the visible carousel
     * is reloaded. Blocking — call from a background thread; the carousel reload
     * hops to the view's own (UI) thread. Throws {@link IllegalStateException}
     * when the list cannot be fetched.
     */
    public static String refresh() {
        String summary = new AdvertisingRepository().refresh();
        AdvertisingView view = banner;
        if (view != null) {
            // refresh() runs on a background thread, so the reload is posted to the view's own
            // thread. Only the latest playInto view is reloaded.
            view.post(view::reload);
        }
        return summary;
    }

    /** Stops the carousel and the screensaver. Does not drop the cached entries. */
    public static void stop() {
        AdvertisingView view = banner;
        if (view != null) {
            view.stop();
        }
        disableScreensaver();
    }

    /** Number of playable entries for a slot (cached + media present). For diagnostics. */
    public static int playableCount(AdvertisingSlot slot) {
        return AdvertisingRepository.playable(slot).size();
    }

    /** True when the cache holds at least one playable entry for the screensaver slot. */
    public static boolean hasScreensaverContent() {
        return !AdvertisingRepository.playable(AdvertisingSlot.SCREEN).isEmpty();
    }

    /**
     * Host-supplied gate for the idle screensaver. The facade asks once the idle
     * interval elapses, so a busy machine (e.g. a door open) keeps the screensaver
     * off and the check is re-armed instead.
     */
    public interface IdleCondition {
        boolean isIdle();
    }

    // ==================== internals ====================

    private static final class ScreensaverController {
        private final Activity activity;
        private final IdleCondition idle;
        private final long idleMillis;
        /**
         * The handler is bound to the main looper, so show() and hide() touch the view hierarchy
         * on the UI thread whatever thread arm() is called from.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private FrameLayout overlay;
        private AdvertisingView view;

        ScreensaverController(Activity activity, IdleCondition idle, long idleMillis) {
            this.activity = activity;
            this.idle = idle;
            this.idleMillis = idleMillis;
        }

        void arm() {
            // Clearing all pending callbacks first keeps at most one show() scheduled. Repeated
            // interactions push the deadline out rather than stacking timers.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::show, idleMillis);
        }

        void onInteraction() {
            hide();
            arm();
        }

        void release() {
            handler.removeCallbacksAndMessages(null);
            hide();
        }

        private void show() {
            // A non-null overlay means the screensaver is already up, so a second show() is a
            // no-op.
            if (overlay != null) {
                return;
            }
            if (idle != null && !idle.isIdle()) {
                // A busy machine re-checks after another full idle interval, not immediately.
                arm();
                return;
            }
            List<AdEntity> entries = AdvertisingRepository.playable(AdvertisingSlot.SCREEN);
            // This does not re-arm. With no playable SCREEN entries, the screensaver stays off
            // until the next interaction arms the timer again.
            if (entries.isEmpty()) {
                return; // nothing suitable downloaded yet — don't black the screen for no reason
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Color.BLACK);
            // A clickable overlay consumes touches, so they do not reach the views underneath. Any
            // tap dismisses it and restarts the countdown.
            overlay.setClickable(true);
            overlay.setOnClickListener(v -> onInteraction());
            view = new AdvertisingView(activity, AdvertisingSlot.SCREEN);
            overlay.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.reload();
            AdLog.Holder.get().i("[Advertising.screensaver] shown, " + entries.size() + " entries");
        }

        private void hide() {
            if (overlay == null) {
                return;
            }
            if (view != null) {
                view.stop();
            }
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
            overlay = null;
            view = null;
            AdLog.Holder.get().i("[Advertising.screensaver] dismissed");
        }
    }
}
