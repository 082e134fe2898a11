package com.caltevex.yyyiotlib.entity;

import java.util.Arrays;

import lombok.Data;

/**
 * The last reported state of the L88 doors, bins, photo-eyes and sensors. A timestamp of 0
 * means no photo-eye frame has arrived yet.
 */
@Data
public class PeripheralStatusEntity {

    private boolean upperDoorLocked;
    private boolean lowerDoorLocked;
    private boolean upperDoorClosed;
    private boolean lowerDoorClosed;
    private boolean leftBinPlaced;
    private boolean rightBinPlaced;
    private boolean compactorPlaced;
    /** True while the back door is closed. */
    private boolean backDoorStatus;
    private boolean distanceLeftStatus;
    private boolean distanceRightStatus;
    private boolean weightStatus;
    private int leftHoleStatus;
    private int rightHoleStatus;
    private int number;
    private long timestamp;
    private final boolean[] lightSensors = new boolean[4];

    /** Records whether photo-eye {@code eye} (1 to 4) is interrupted. */
    public void markLightSensorActivated(int eye, boolean activated) {
        lightSensors[eye - 1] = activated;
    }

    /** Whether photo-eye {@code eye} (1 to 4) is interrupted. */
    public boolean isLightSensorActivated(int eye) {
        return lightSensors[eye - 1];
    }

    @Override
    public String toString() {
        return "PeripheralStatusEntity{upperDoorLocked=" + upperDoorLocked
                + ", lowerDoorLocked=" + lowerDoorLocked
                + ", upperDoorClosed=" + upperDoorClosed
                + ", lowerDoorClosed=" + lowerDoorClosed
                + ", leftBinPlaced=" + leftBinPlaced
                + ", rightBinPlaced=" + rightBinPlaced
                + ", compactorPlaced=" + compactorPlaced
                + ", backDoorStatus=" + backDoorStatus
                + ", eyes=" + Arrays.toString(lightSensors)
                + ", leftHoleStatus=" + leftHoleStatus
                + ", rightHoleStatus=" + rightHoleStatus
                + ", distanceLeftStatus=" + distanceLeftStatus
                + ", distanceRightStatus=" + distanceRightStatus
                + ", weightStatus=" + weightStatus
                + ", number=" + number
                + ", timestamp=" + timestamp + "}";
    }
}
