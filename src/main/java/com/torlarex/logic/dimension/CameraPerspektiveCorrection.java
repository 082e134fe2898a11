package com.torlarex.logic.dimension;

/**
 * Turns a container's pixel box into its size in mm, taking out what depends on where it lies.
 * It wraps the {@link PinholeSizeModel#EUROPE_2026_09_12} model, so live sizing and the
 * calibration run measure with one geometry.
 */
public final class CameraPerspektiveCorrection {

    private final PinholeSizeModel model = new PinholeSizeModel(PinholeSizeModel.EUROPE_2026_09_12);

    /** @return {length along the belt, height} in mm of a box in pixels of the full frame */
    public double[] toMillimetres(int left, int top, int right, int bottom) {
        return model.sizeMm(left, top, right, bottom);
    }
}
