package com.torlarex.smartrecycling.aicamera;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** The AI camera's callbacks into the app; the camera drops frames while none is installed. */
public interface AiFramePolicy {
    boolean aiCheckEnabled();

    void storeVideoFrame(ByteBuffer segment);

    /** One JPEG frame of the entrance camera. */
    void submitFrame(ByteBuffer jpeg, long timestampMs);

    void detectEntranceImage(Bitmap mat);

    void detectCctvImage(Bitmap mat);

    String saveSorterImage(Bitmap mat, int slot);

    String saveEntranceImage(Bitmap mat, int slot, String remoteUri);

    void reportErrorImagePath(String path);

    void noAiResult();

    boolean imageUploadEnabled();

    final class Holder {
        private static volatile AiFramePolicy policy;

        private Holder() {
        }

        /** Installs the policy; null removes it. */
        public static void install(AiFramePolicy p) {
            policy = p;
        }

        /** The installed policy, or null. */
        public static AiFramePolicy get() {
            return policy;
        }
    }
}
