/*
 * Builds an RvmAlgorithm for tests. Its vision and container ports are proxies that note every
 * call as text in calls. Its timer port runs on the Android main looper and feeds timer events
 * back into the algorithm through sink. Every event the algorithm publishes is appended to events,
 * which all and last filter by type. await polls a condition with a 5 s limit and is shared with
 * other tests.
 */
package com.torlarex.smartrecycling.algorithm;

import com.torlarex.hardware.deposit.AndroidTimerPort;
import com.torlarex.smartrecycling.algorithm.deposit.DepositConfig;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.algorithm.port.VisionPort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** An algorithm on the main looper's timers, recording its events and the calls it makes. */
public final class Harness {

    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final DepositConfig config = new DepositConfig();
    public final RvmAlgorithm algorithm;
    public final Consumer<Event> sink;

    public Harness(HardwarePort hardware, List<HardwareParameter> parameters) {
        // The sink must exist before the algorithm it submits to, so it reads the algorithm from
        // this one-slot array, which is filled right after construction.
        RvmAlgorithm[] a = new RvmAlgorithm[1];
        sink = e -> a[0].submit(e);
        Ports ports = new Ports(record(VisionPort.class), new AndroidTimerPort(sink), record(Ports.ContainerPort.class));
        algorithm = a[0] = new RvmAlgorithm(ports, config, hardware, parameters);
        algorithm.events().subscribe(events::add);
    }

    /** A port whose every call is noted as "method arg…". */
    private <T> T record(Class<T> type) {
        // Each call is noted as the method name alone, or as name plus arguments, for example
        // "sort [PLASTIC]". The proxy returns null for every call.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.add(args == null ? m.getName() : m.getName() + " " + Arrays.toString(args));
            return null;
        }));
    }

    /**
     * Copies matching events under the list lock, so callers can iterate the result while the
     * algorithm keeps adding events.
     */
    public <T extends Event> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    /**
     * The most recent event of the type, or null if none has arrived.
     */
    public <T extends Event> T last(Class<T> type) {
        List<T> found = all(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 10 ms apart, which is about 5 s. It checks once more at the end
        // before failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in 5 s");
    }
}
