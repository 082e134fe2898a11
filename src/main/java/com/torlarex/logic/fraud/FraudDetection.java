package com.torlarex.logic.fraud;

import com.torlarex.domain.Logger;
import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.HandFoundException;
import com.torlarex.domain.fraud.TooManyObjectsException;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a sized container through the door: a hand reaching in, a second container, a
 * container going back toward the entrance or leaving the view and coming back, and one that
 * left the photo-eyes without reaching the last. Not thread-safe: used only on the judge thread.
 */
public final class FraudDetection {

    /** frames in a row with a hand before it counts: a hand at the edge of one frame is noise */
    public static final int HAND_FRAMES = 2;
    /** how far the right edge may fall back from its furthest point before it went back */
    public static final int BACK_TOLERANCE_PX = 40;
    /** frames in a row without the container before it has left the view */
    public static final int GONE_FRAMES = 5;

    private static final Logger SILENT = new Logger() {
        @Override public void d(String message) { }
        @Override public void i(String message) { }
        @Override public void w(String message) { }
        @Override public void e(String message) { }
        @Override public void e(String message, Throwable t) { }
    };

    private Logger logger = SILENT;
    private boolean watching;
    private ContainerReference reference;
    private int handFrames;
    /** the furthest right edge so far; -1 until the container is seen */
    private int maxRight;
    private int missingFrames;
    private boolean gone;
    private boolean eyesSawContainer;
    private boolean eye4SawContainer;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Clear all history and start watching.
     *
     * @param reference the sized box, the start point; null when nothing was sized, and ignored
     *                  when the container is first seen away from it (left from an earlier one)
     * @param exitZone  reserved for an exit zone; the caller passes null and it is not read
     */
    public void startFraudDetection(ContainerReference reference, Object exitZone) {
        stopFraudDetection();
        this.reference = reference;
        watching = true;
        logger.i("[FraudDetection.start] reference right edge "
                + (reference == null ? "none" : reference.getRight() + " px"));
    }

    public void stopFraudDetection() {
        watching = false;
        reference = null;
        handFrames = missingFrames = 0;
        maxRight = -1;
        gone = eyesSawContainer = eye4SawContainer = false;
    }

    /**
     * One change of the photo-eyes, true where the beam is broken.
     *
     * @return true once the container was at eye 1, 2 or 3 and all four are clear again
     *         without eye 4 ever having seen it: it was pulled back
     */
    public boolean addEyeLightHistory(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
        if (!watching) return false;
        eyesSawContainer |= eye1 || eye2 || eye3;
        eye4SawContainer |= eye4;
        boolean pulledBack = eyesSawContainer && !eye4SawContainer && !(eye1 || eye2 || eye3 || eye4);
        if (pulledBack) logger.w("[FraudDetection.addEyeLightHistory] all eyes clear, eye 4 never reached");
        return pulledBack;
    }

    /** Judge one frame's detections; throws at the first fraud seen. */
    public void processNewFrame(List<Detection> detections) throws FraudException {
        if (!watching) return;
        boolean hand = false;
        List<Detection> containers = new ArrayList<>();
        for (Detection d : detections) {
            if ("hand".equals(d.getClassName())) {
                hand = true;
            } else if ("bottle".equals(d.getClassName()) || "can".equals(d.getClassName())) {
                containers.add(d);
            }
        }
        handFrames = hand ? handFrames + 1 : 0;
        if (handFrames >= HAND_FRAMES) {
            throw found(new HandFoundException("a hand in " + handFrames + " frames in a row"));
        }
        Detection container = null;
        for (Detection a : containers) {
            for (Detection b : containers) {
                if (a != b && !overlaps(a.getLeft(), a.getTop(), a.getRight(), a.getBottom(), b)) {
                    throw found(new TooManyObjectsException("two containers apart: " + a + " and " + b));
                }
            }
            if (container == null || a.getScore() > container.getScore()) container = a;
        }
        if (container == null) {
            if (maxRight >= 0 && ++missingFrames >= GONE_FRAMES) gone = true;
            return;
        }
        missingFrames = 0;
        if (gone) throw found(new FraudException("the container left the view and came back"));
        int right = container.getRight();
        if (maxRight < 0) {
            ContainerReference sized = reference;
            maxRight = sized != null
                    && overlaps(sized.getLeft(), sized.getTop(), sized.getRight(), sized.getBottom(), container)
                    ? sized.getRight() : right;
        }
        if (right < maxRight - BACK_TOLERANCE_PX) {
            throw found(new FraudException("the container went back from " + maxRight + " to " + right + " px"));
        }
        maxRight = Math.max(maxRight, right);
    }

    private static boolean overlaps(int left, int top, int right, int bottom, Detection box) {
        return left < box.getRight() && box.getLeft() < right && top < box.getBottom() && box.getTop() < bottom;
    }

    private FraudException found(FraudException fraud) {
        logger.w("[FraudDetection.processNewFrame] " + fraud.getMessage());
        return fraud;
    }
}
