/*
 * Presents several hardware adapters as one HardwarePort. register maps each parameter id to the
 * adapter that answers it, and records each adapter once. read routes a request to that owner,
 * while the three commands go to every registered adapter in registration order. A read that no
 * adapter owns is answered at once on the event consumer, so it still gets its one
 * ParameterReported.
 */
package com.torlarex.smartrecycling.algorithm.hardware;

import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Sends each read to the port registered for its parameter, and each command to every port. */
public final class CompositeHardwarePort implements HardwarePort {

    private final Consumer<Event> events;
    /**
     * Registering an id again replaces its earlier owner, so the last register call wins for that
     * id.
     */
    private final Map<String, HardwarePort> owners = new LinkedHashMap<>();
    /**
     * A set, so an adapter registered in several calls still receives each command only once.
     */
    private final Set<HardwarePort> ports = new LinkedHashSet<>();

    public CompositeHardwarePort(Consumer<Event> events) {
        this.events = events;
    }

    public CompositeHardwarePort register(HardwarePort port, String... parameterIds) {
        for (String id : parameterIds) owners.put(id, port);
        ports.add(port);
        return this;
    }

    @Override
    public void read(String parameterId) {
        HardwarePort owner = owners.get(parameterId);
        if (owner == null) {
            // Answering here with ok false keeps the one-answer-per-read contract when no adapter
            // owns the id.
            events.accept(new HardwareEvent.ParameterReported(parameterId, false, "no adapter registered"));
        } else {
            owner.read(parameterId);
        }
    }

    @Override
    public void setInspectionLight(boolean on) {
        for (HardwarePort port : ports) port.setInspectionLight(on);
    }

    @Override
    public void setBarcodeScannersEnabled(boolean on) {
        for (HardwarePort port : ports) port.setBarcodeScannersEnabled(on);
    }

    @Override
    public void setDetectionPaused(boolean paused) {
        for (HardwarePort port : ports) port.setDetectionPaused(paused);
    }
}
