package com.torlarex.smartrecycling.algorithm.port;

/** The camera pipeline; its answers come back as events. */
public interface VisionPort {
    void setDetectionActive(boolean active);

    /** Sizes the next container in the whole frame. */
    void startSizeMeasurement();

    /** Sizes the next container inside this pixel window; zeros mean no limit. */
    void startSizeMeasurement(int left, int top, int right, int bottom);

    void stopSizeMeasurement();

    void startClassification();

    void startFraudTracking();

    /** Ends the watch: one clean verdict follows unless fraud was reported already. */
    void stopFraudTracking();

    void reportPhotoEyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4);
}
