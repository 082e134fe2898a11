package com.torlarex.smartrecycling.algorithm;

import com.torlarex.smartrecycling.events.Event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event to every listener, in subscription order, on the posting thread. A
 * listener may post from inside {@code onEvent}; one that throws does not stop the others.
 */
public final class EventBus {

    @FunctionalInterface
    public interface Listener {
        void onEvent(Event event);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Listener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        listeners.remove(listener);
    }

    public void post(Event event) {
        for (Listener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                AlgorithmLog.Holder.get().info("[EventBus.post] a listener failed on "
                        + event.getClass().getSimpleName() + ": " + e);
            }
        }
    }
}
