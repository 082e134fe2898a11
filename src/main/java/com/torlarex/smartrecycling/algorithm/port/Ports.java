package com.torlarex.smartrecycling.algorithm.port;

import com.torlarex.smartrecycling.events.Material;

/** What the deposit engine drives: the camera, its timeouts and the container's way out. */
public final class Ports {

    /** Named timeouts; each that runs out comes back as {@code InputEvent.TimerExpired}. */
    public interface TimerPort {
        /** Starts, or restarts, the timeout of this name. */
        void start(String name, long delayMillis);

        void cancel(String name);
    }

    /** Takes a judged container off the belt. */
    public interface ContainerPort {
        /** Into the bin of its material. */
        void sort(Material material);

        /** Back to the customer. */
        void giveBack();
    }

    private final VisionPort vision;
    private final TimerPort timer;
    private final ContainerPort containers;

    public Ports(VisionPort vision, TimerPort timer, ContainerPort containers) {
        this.vision = vision;
        this.timer = timer;
        this.containers = containers;
    }

    public VisionPort vision() {
        return vision;
    }

    public TimerPort timer() {
        return timer;
    }

    public ContainerPort containers() {
        return containers;
    }
}
