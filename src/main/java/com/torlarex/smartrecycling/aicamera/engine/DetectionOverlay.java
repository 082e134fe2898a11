/*
 * Paints each detection's box and a "class score" label onto the given bitmap and returns that
 * same bitmap. A null or empty list, or an immutable bitmap, returns it untouched.
 */
package com.torlarex.smartrecycling.aicamera.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torlarex.rvmai.DetectionInfo;

import java.util.List;
import java.util.Locale;

/** Draws the detector's boxes, classes and scores onto the frame itself. */
public final class DetectionOverlay {

    private DetectionOverlay() {
    }

    public static Bitmap draw(Bitmap frame, List<DetectionInfo> infos) {
        if (infos == null || infos.isEmpty() || !frame.isMutable()) return frame;
        Canvas canvas = new Canvas(frame);
        Paint box = new Paint();
        box.setStyle(Paint.Style.STROKE);
        // Stroke and text grow with the frame width. A 1920-pixel frame gets a 4-pixel stroke and
        // 32-pixel text, and the floors are 2 and 12 pixels.
        box.setStrokeWidth(Math.max(2f, frame.getWidth() / 480f));
        Paint label = new Paint();
        label.setTextSize(Math.max(12f, frame.getWidth() / 60f));
        for (DetectionInfo d : infos) {
            int colour = "hand".equals(d.className) ? Color.RED : "can".equals(d.className) ? Color.YELLOW : Color.GREEN;
            box.setColor(colour);
            label.setColor(colour);
            canvas.drawRect(d.left, d.top, d.right, d.bottom, box);
            // The label sits 4 pixels above the box, but is held at least one text height below
            // the frame top.
            canvas.drawText(String.format(Locale.ROOT, "%s %.2f", d.className, d.score), d.left,
                    Math.max(label.getTextSize(), d.top - 4), label);
        }
        return frame;
    }
}
