package com.torlarex.smartrecycling.printer;

import android.content.Context;

import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.function.Consumer;

/** The printer in the hardware check: ready, or the fault it reports (e.g. "paper out"). */
public final class PrinterInitAdapter implements HardwarePort {

    private static final String PARAMETER = "printer";

    private final Consumer<Event> sink;

    public PrinterInitAdapter(Context context, Consumer<Event> sink) {
        this.sink = sink;
    }

    @Override
    public void read(String parameterId) {
        if (!PARAMETER.equals(parameterId)) {
            report(parameterId, false, "not verified — the printer adapter does not own this parameter");
            return;
        }
        // Asked on its own thread so a slow printer does not block the caller.
        new Thread(() -> {
            String fault;
            try {
                fault = Printers.get().status();
            } catch (Throwable t) {
                fault = "error: " + t;
            }
            report(PARAMETER, fault == null, fault == null ? "ready" : fault);
        }, "printer-init-check").start();
    }

    private void report(String parameterId, boolean ok, String detail) {
        sink.accept(new HardwareEvent.ParameterReported(parameterId, ok, detail));
    }
}
