/*
 * Answers the hardware check for the "aiCamera" parameter. On a separate thread it opens the UVC
 * camera and loads the native detector, then reports success with the SDK's full version, or
 * failure with the thrown message, to the sink. Any other parameter is reported as failed at once.
 */
package com.torlarex.smartrecycling.aicamera;

import com.torlarex.rvmai.NativeDetector;
import com.torlarex.rvmai.SdkVersion;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.function.Consumer;

import uvc.UvcCamera;

/** The AI camera in the hardware check: the camera is there and the detector loads. */
public final class AiCameraInitAdapter implements HardwarePort {

    private final Consumer<Event> sink;

    public AiCameraInitAdapter(Consumer<Event> sink) {
        this.sink = sink;
    }

    @Override
    public void read(String parameterId) {
        if (!"aiCamera".equals(parameterId)) {
            sink.accept(new HardwareEvent.ParameterReported(parameterId, false,
                    "not verified — the AI camera adapter does not own this parameter"));
            return;
        }
        // The work runs off the caller's thread, so the report reaches the sink later, from the
        // "ai-camera-check" thread.
        new Thread(() -> {
            try {
                UvcCamera.open();
                NativeDetector.load();
                sink.accept(new HardwareEvent.ParameterReported(parameterId, true, SdkVersion.getFullVersion()));
            } catch (Throwable t) {
                sink.accept(new HardwareEvent.ParameterReported(parameterId, false, t.getMessage()));
            }
        }, "ai-camera-check").start();
    }
}
