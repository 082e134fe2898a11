package com.torlarex.logic.dimension;

/**
 * A pinhole camera looking straight down at the belt, sizing a container that lies on it as a
 * cylinder: its axis runs along the belt (x in the frame), its diameter across it (y).
 *
 * <p>The diameter comes from the two rays that touch the cylinder's round side; a container
 * nearer the lens looks bigger, and this takes that out. An end off the optical axis shows its
 * face: the outer edge of the box is then the top of that end, one diameter nearer the lens,
 * and the inner edge is where the end meets the belt. So one container measures the same at
 * the entry and at the flap.
 */
public final class PinholeSizeModel {

    /** The camera's constants. */
    public static final class Calibration {
        public final double focalLengthPx;
        /** where the optical axis meets the frame */
        public final double principalPointXPx;
        public final double principalPointYPx;
        /** from the lens straight down to the belt */
        public final double lensToBeltMm;
        public final int frameWidthPx;
        public final int frameHeightPx;

        public Calibration(double focalLengthPx, double principalPointXPx, double principalPointYPx,
                           double lensToBeltMm, int frameWidthPx, int frameHeightPx) {
            this.focalLengthPx = focalLengthPx;
            this.principalPointXPx = principalPointXPx;
            this.principalPointYPx = principalPointYPx;
            this.lensToBeltMm = lensToBeltMm;
            this.frameWidthPx = frameWidthPx;
            this.frameHeightPx = frameHeightPx;
        }
    }

    /**
     * Plausible figures for the EU machine, not measured ones: focal length 1400 px,
     * principal point at the frame centre (960, 540), lens 420 mm above the belt, 1920x1080 frame.
     */
    public static final Calibration EUROPE_2026_09_12 = new Calibration(1400.0, 960.0, 540.0, 420.0, 1920, 1080);

    private final Calibration calibration;

    public PinholeSizeModel(Calibration calibration) {
        this.calibration = calibration;
    }

    /**
     * @return {length along the belt, diameter} in mm of a container lying on the belt whose
     *         box is given in pixels of the full frame
     */
    public double[] sizeMm(int left, int top, int right, int bottom) {
        Calibration c = calibration;
        // The two rays touching the round side lie symmetric about the ray to the axis.
        double topRay = Math.atan((top - c.principalPointYPx) / c.focalLengthPx);
        double bottomRay = Math.atan((bottom - c.principalPointYPx) / c.focalLengthPx);
        double axisRay = (topRay + bottomRay) / 2;
        double halfAngleSine = Math.sin((bottomRay - topRay) / 2);
        // The axis lies one radius above the belt: rho·cos(axisRay) = H − rho·sin(half angle).
        double diameterMm = 2 * c.lensToBeltMm * halfAngleSine / (Math.cos(axisRay) + halfAngleSine);
        double topDepthMm = c.lensToBeltMm - diameterMm;
        double leftMm = (left - c.principalPointXPx)
                * (left < c.principalPointXPx ? topDepthMm : c.lensToBeltMm) / c.focalLengthPx;
        double rightMm = (right - c.principalPointXPx)
                * (right > c.principalPointXPx ? topDepthMm : c.lensToBeltMm) / c.focalLengthPx;
        return new double[] {rightMm - leftMm, diameterMm};
    }
}
