package com.torlarex.rvmai;

/** One object the detector found: its class, score and box in the pixels of the frame it was given. */
public final class DetectionInfo {
    public final String className;
    public final float score;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    /** The size of the frame the box is measured in. */
    public final int frameWidth;
    public final int frameHeight;

    public DetectionInfo(String className, float score, int left, int top, int right, int bottom,
                         int frameWidth, int frameHeight) {
        this.className = className;
        this.score = score;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }
}
