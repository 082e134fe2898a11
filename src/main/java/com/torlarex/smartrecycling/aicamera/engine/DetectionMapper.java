package com.torlarex.smartrecycling.aicamera.engine;

import com.torlarex.domain.detection.Detection;
import com.torlarex.rvmai.DetectionInfo;

import java.util.ArrayList;
import java.util.List;

/** The detector's boxes as detections in the full 1920-pixel frame, whatever size was decoded. */
public final class DetectionMapper {

    static final int FULL_FRAME_WIDTH = 1920;

    private DetectionMapper() {
    }

    /** A new list of new detections on each call. */
    public static List<Detection> toDetections(List<DetectionInfo> infos) {
        List<Detection> out = new ArrayList<>();
        if (infos == null) return out;
        for (DetectionInfo d : infos) {
            float scale = d.frameWidth > 0 ? (float) FULL_FRAME_WIDTH / d.frameWidth : 1f;
            out.add(new Detection(d.className, d.score, Math.round(d.left * scale), Math.round(d.top * scale),
                    Math.round(d.right * scale), Math.round(d.bottom * scale)));
        }
        return out;
    }
}
