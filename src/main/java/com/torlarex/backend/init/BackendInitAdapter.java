package com.torlarex.backend.init;

import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The backend steps of the hardware check. Each read runs its named step on one background
 * thread, in the order asked, and reports the step's answer, or its failure, for the parameter.
 */
public final class BackendInitAdapter implements HardwarePort {

    /** One step; its answer is the report's detail. */
    @FunctionalInterface
    public interface Step {
        String run() throws Exception;
    }

    private final Consumer<Event> sink;
    private final Map<String, Step> steps = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-steps");
        t.setDaemon(true);
        return t;
    });

    public BackendInitAdapter(Consumer<Event> sink) {
        this.sink = sink;
    }

    public BackendInitAdapter on(String parameterId, Step step) {
        steps.put(parameterId, step);
        return this;
    }

    @Override
    public void read(String parameterId) {
        Step step = steps.get(parameterId);
        if (step == null) {
            sink.accept(new HardwareEvent.ParameterReported(parameterId, false,
                    "not verified — the backend adapter does not own this parameter"));
            return;
        }
        worker.execute(() -> {
            try {
                sink.accept(new HardwareEvent.ParameterReported(parameterId, true, step.run()));
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause.getMessage() == null && cause.getCause() != null) cause = cause.getCause();
                sink.accept(new HardwareEvent.ParameterReported(parameterId, false,
                        cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            }
        });
    }
}
