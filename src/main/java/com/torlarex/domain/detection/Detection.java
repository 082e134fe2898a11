/*
 * Immutable value of one detection: its label, its confidence and its pixel corners, with width
 * and height derived from the corners.
 */
package com.torlarex.domain.detection;

/** One box the detector found, in pixels of the full 1920x1080 camera frame. */
public final class Detection {

    private final String className;
    private final float score;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Detection(String className, float score, int left, int top, int right, int bottom) {
        this.className = className;
        this.score = score;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The detector's label: "bottle", "can" or "hand". */
    public String getClassName() {
        return className;
    }

    /** The detector's confidence, 0 to 1. */
    public float getScore() {
        return score;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * Derived, not stored: a box from left 100 to right 340 has width 240; nothing keeps right
     * above left, so a swapped box gives a negative width.
     */
    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    @Override
    public String toString() {
        // Used in logs, e.g. "can 0.87 [100, 200, 340, 600]".
        return className + " " + score + " [" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
