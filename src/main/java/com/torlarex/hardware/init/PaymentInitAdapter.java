/*
 * Answers a hardware parameter read for the payment terminal by publishing one ParameterReported
 * event to the events consumer. A request for any other parameter is answered at once as not
 * present. A DISABLED type is answered at once as present. Otherwise a background thread resolves
 * the terminal supplier, asks isConnected and reports the outcome, turning any thrown error into
 * the message.
 */
package com.torlarex.hardware.init;

import com.torlarex.domain.payment.PaymentPort;
import com.torlarex.domain.payment.PaymentTerminalType;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Boot-time presence check for the payment terminal: reports whether the
 * configured terminal is installed and connected.
 */
public final class PaymentInitAdapter implements HardwarePort {

    private static final String PARAMETER = "paymentTerminal";

    private final PaymentTerminalType type;
    private final Supplier<PaymentPort> terminal;
    private final Consumer<Event> events;

    public PaymentInitAdapter(PaymentTerminalType type,
                              Supplier<PaymentPort> terminal,
                              Consumer<Event> events) {
        // A null type is treated as DISABLED, so read answers it at once and starts no thread.
        this.type = type == null ? PaymentTerminalType.DISABLED : type;
        this.terminal = terminal;
        this.events = events;
    }

    @Override
    public void read(String detail) {
        if (!PARAMETER.equals(detail)) {
            // The answer carries the requested detail rather than PARAMETER, so the caller can
            // match it to its request.
            report(detail, false, "not verified - the payment adapter does not own this parameter");
            return;
        }
        if (type == PaymentTerminalType.DISABLED) {
            // Reported rather than skipped: "not fitted" and "never asked" are
            // different answers.
            report(PARAMETER, true, "not fitted (build: DISABLED)");
            return;
        }
        // Checked on its own thread so a stalling terminal does not block the caller.
        new Thread(() -> {
            // Stays false on a missing port or an exception, so only a connected terminal reports
            // present.
            boolean present = false;
            String answer;
            try {
                // The supplier is called on each read, inside the thread; a null supplier counts
                // as no terminal installed.
                final PaymentPort port = terminal == null ? null : terminal.get();
                if (port == null) {
                    answer = type + " configured, but no terminal installed";
                } else {
                    present = port.isConnected();
                    answer = present ? type + " connected"
                            : type + " configured but not connected";
                }
            } catch (Throwable rejected) {
                answer = "error: " + rejected;
            }
            // Runs on the background thread, so the events consumer receives this call off the
            // caller's thread.
            report(PARAMETER, present, answer);
        }, "payment-init-check").start();
    }

    private void report(String parameter, boolean present, String detail) {
        events.accept(new HardwareEvent.ParameterReported(parameter, present, detail));
    }
}
