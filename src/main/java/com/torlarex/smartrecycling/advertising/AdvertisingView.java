/*
 * Shows one slot's cached adverts in a loop, in a frame layout that holds a video view under an
 * image view. reload stops playback, takes the slot's playable entries from AdvertisingRepository
 * and steps to the first one. showNext then either starts the video, whose completion listener
 * calls showNext again, or shows the decoded image and posts the same runnable after IMAGE_MILLIS.
 * stop removes that pending runnable and ends video playback.
 */
package com.torlarex.smartrecycling.advertising;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.torlarex.data.entity.AdEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one slot's playable entries in turn from the local cache, around and around: an image
 * for {@link #IMAGE_MILLIS}, a video until it ends. It never downloads.
 */
public final class AdvertisingView extends FrameLayout {

    static final long IMAGE_MILLIS = 8_000L;

    private final AdvertisingSlot slot;
    private final ImageView image;
    private final VideoView video;
    /**
     * One shared Runnable instance, so that removeCallbacks can cancel the exact callback that was
     * posted earlier.
     */
    private final Runnable next = this::showNext;
    private List<AdEntity> entries = new ArrayList<>();
    /**
     * -1 means nothing has been shown yet; the first showNext moves it to 0.
     */
    private int index = -1;

    public AdvertisingView(Context context, AdvertisingSlot slot) {
        super(context);
        this.slot = slot;
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        video = new VideoView(context);
        video.setOnCompletionListener(player -> showNext());
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the slot's playable entries afresh and starts with the first. */
    public void reload() {
        stop();
        entries = AdvertisingRepository.playable(slot);
        index = -1;
        showNext();
    }

    public void stop() {
        removeCallbacks(next);
        video.stopPlayback();
    }

    /** The entry on show, or null. */
    AdEntity current() {
        // Guards against the starting -1 and against an index left past the end of a list that has
        // since been replaced.
        return index < 0 || index >= entries.size() ? null : entries.get(index);
    }

    private void showNext() {
        // Cancelling first stops a video completion and a pending image timer from both moving the
        // loop on.
        removeCallbacks(next);
        if (entries.isEmpty()) {
            image.setImageDrawable(null);
            image.setVisibility(GONE);
            video.setVisibility(GONE);
            return;
        }
        // Wraps around: with 3 entries, index 2 becomes (2 + 1) % 3 = 0.
        index = (index + 1) % entries.size();
        String file = entries.get(index).getLocalCache();
        if (AdvertisingRepository.isVideo(file)) {
            image.setVisibility(GONE);
            video.setVisibility(VISIBLE);
            video.setVideoPath(file);
            video.start();
        } else {
            video.stopPlayback();
            video.setVisibility(GONE);
            image.setVisibility(VISIBLE);
            image.setImageBitmap(BitmapFactory.decodeFile(file));
            postDelayed(next, IMAGE_MILLIS);
        }
    }
}
