package com.torlarex.logic.vision;

import com.torlarex.domain.detection.Detection;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Sizes the container in front of the camera: a single bottle or can, inside the search window
 * and clear of its edges, whose box keeps its size over a few frames in a row. Used only on the
 * judge thread.
 */
public final class ContainerSizing {

    /** How sizing ended; only {@link #MEASURING} is not final. */
    public enum Outcome {
        MEASURING,
        SIZED,
        /** no usable box within {@link #FRAME_BUDGET} frames */
        NO_CONTAINER,
        /** two containers apart, {@link #STABLE_FRAMES} frames in a row */
        TOO_MANY_OBJECTS,
        /** the container always touched the window's edge: it is longer than the window */
        TRUNCATED
    }

    /** The pixel search window; all zero ({@link #NONE}) is the whole frame. */
    public static final class Limits {
        public static final Limits NONE = new Limits(0, 0, 0, 0);

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Limits(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** A size in whole mm: width is the length along the belt. */
    public static final class Dimension {
        private final int width;
        private final int height;

        Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** What one frame left sizing at. */
    public static final class Result {
        public final Outcome outcome;
        /** only when SIZED */
        public final Dimension dimension;
        /** left, top, right, bottom of the sized box; null unless SIZED */
        public final int[] boxPixels;
        /** the class seen most, also when not sized; null when none was seen */
        public final String className;

        Result(Outcome outcome, Dimension dimension, int[] boxPixels, String className) {
            this.outcome = outcome;
            this.dimension = dimension;
            this.boxPixels = boxPixels;
            this.className = className;
        }

        public boolean isFinal() {
            return outcome != Outcome.MEASURING;
        }
    }

    /** the full camera frame the boxes are given in */
    public static final int FRAME_WIDTH_PX = 1920;
    public static final int FRAME_HEIGHT_PX = 1080;
    /** frames in a row that must agree before a verdict */
    public static final int STABLE_FRAMES = 3;
    /** how far a box's width and height may differ from the first box of a stable run */
    public static final int STABLE_TOLERANCE_PX = 12;
    /** a box this close to the window's edge, or past it, touches it */
    public static final int EDGE_MARGIN_PX = 4;
    /** frames after start within which a verdict must come */
    public static final int FRAME_BUDGET = 30;

    private static final Result MEASURING = new Result(Outcome.MEASURING, null, null, null);

    private final CameraPerspektiveCorrection correction;
    private final float widthRatio;
    private final float heightRatio;
    private final float minScore;
    private final Consumer<String> log;

    private int windowLeft;
    private int windowTop;
    private int windowRight = FRAME_WIDTH_PX;
    private int windowBottom = FRAME_HEIGHT_PX;
    private int frames;
    private Detection runStart;
    private int runFrames;
    private int crowdedFrames;
    private int clearFrames;
    private int truncatedFrames;
    private int bottles;
    private int cans;
    private Result verdict;

    /**
     * @param widthRatio  factor on the mm length, per machine
     * @param heightRatio factor on the mm height, per machine
     * @param minScore    the detector score a container box needs to count
     */
    public ContainerSizing(CameraPerspektiveCorrection correction, float widthRatio, float heightRatio,
                           float minScore, Consumer<String> log) {
        this.correction = correction;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.minScore = minScore;
        this.log = log;
    }

    /** Forget everything and measure within {@code limits}. */
    public void start(Limits limits) {
        windowLeft = limits.left;
        windowTop = limits.top;
        windowRight = limits.right > limits.left ? limits.right : FRAME_WIDTH_PX;
        windowBottom = limits.bottom > limits.top ? limits.bottom : FRAME_HEIGHT_PX;
        frames = runFrames = crowdedFrames = clearFrames = truncatedFrames = bottles = cans = 0;
        runStart = null;
        verdict = null;
        log.accept("[ContainerSizing.start] window " + windowLeft + ", " + windowTop + ", "
                + windowRight + ", " + windowBottom);
    }

    /** @return the state after this frame, never null; a final result stays until {@link #start} */
    public Result onFrame(List<Detection> detections) {
        if (verdict != null) return verdict;
        frames++;
        List<Detection> containers = new ArrayList<>();
        for (Detection d : detections) {
            if (("bottle".equals(d.getClassName()) || "can".equals(d.getClassName()))
                    && d.getScore() >= minScore
                    && d.getRight() > windowLeft && d.getLeft() < windowRight
                    && d.getBottom() > windowTop && d.getTop() < windowBottom) {
                containers.add(d);
            }
        }
        Detection box = single(containers);
        if (box == null && !containers.isEmpty()) {
            runFrames = 0;
            if (++crowdedFrames >= STABLE_FRAMES) return finish(Outcome.TOO_MANY_OBJECTS, null);
        } else {
            crowdedFrames = 0;
            if (box == null) {
                runFrames = 0;
            } else {
                if ("can".equals(box.getClassName())) cans++; else bottles++;
                if (touchesWindowEdge(box)) {
                    truncatedFrames++;
                    runFrames = 0;
                } else {
                    clearFrames++;
                    if (runFrames == 0 || Math.abs(box.getWidth() - runStart.getWidth()) > STABLE_TOLERANCE_PX
                            || Math.abs(box.getHeight() - runStart.getHeight()) > STABLE_TOLERANCE_PX) {
                        runStart = box;
                        runFrames = 0;
                    }
                    if (++runFrames >= STABLE_FRAMES) return finish(Outcome.SIZED, box);
                }
            }
        }
        if (frames >= FRAME_BUDGET) {
            return finish(truncatedFrames > 0 && clearFrames == 0 ? Outcome.TRUNCATED : Outcome.NO_CONTAINER, null);
        }
        return MEASURING;
    }

    /** The best-scored box when all overlap (one container seen twice), else null. */
    private static Detection single(List<Detection> containers) {
        Detection best = null;
        for (Detection a : containers) {
            for (Detection b : containers) {
                if (a != b && (a.getRight() <= b.getLeft() || b.getRight() <= a.getLeft()
                        || a.getBottom() <= b.getTop() || b.getBottom() <= a.getTop())) {
                    return null;
                }
            }
            if (best == null || a.getScore() > best.getScore()) best = a;
        }
        return best;
    }

    private boolean touchesWindowEdge(Detection box) {
        return box.getLeft() <= windowLeft + EDGE_MARGIN_PX || box.getRight() >= windowRight - EDGE_MARGIN_PX
                || box.getTop() <= windowTop + EDGE_MARGIN_PX || box.getBottom() >= windowBottom - EDGE_MARGIN_PX;
    }

    private Result finish(Outcome outcome, Detection box) {
        String className = cans > bottles ? "can" : bottles > cans ? "bottle" : box == null ? null : box.getClassName();
        if (box == null) {
            verdict = new Result(outcome, null, null, className);
            log.accept("[ContainerSizing.onFrame] " + outcome + " after " + frames + " frame(s)");
        } else {
            double[] mm = correction.toMillimetres(box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
            Dimension size = new Dimension(Math.round((float) mm[0] * widthRatio),
                    Math.round((float) mm[1] * heightRatio));
            verdict = new Result(outcome, size,
                    new int[] {box.getLeft(), box.getTop(), box.getRight(), box.getBottom()}, className);
            log.accept("[ContainerSizing.onFrame] SIZED " + className + " " + size.getWidth() + " x "
                    + size.getHeight() + " mm from " + box + " after " + frames + " frame(s)");
        }
        return verdict;
    }
}
