/*
 * Listens on the event bus for payout requests and ignores every other event. A voucher request is
 * copied into a VoucherService.Summary and printed on a new thread named voucher-print, so onEvent
 * returns before the printer answers. Other payout kinds are only logged.
 */
package com.torlarex.runtime;

import android.content.Context;

import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;

import java.util.function.Consumer;

/**
 * Performs a requested payout.
 *
 * <p>It turns a {@link OutputEvent.PayoutRequested} into a printed voucher. Any other payout
 * kind is only logged.
 */
final class PayoutHandler implements EventBus.Listener {

    private final Context context;
    private final Consumer<String> log;

    PayoutHandler(Context context, Consumer<String> log) {
        this.context = context;
        this.log = log;
    }

    @Override
    public void onEvent(Event event) {
        if (!(event instanceof OutputEvent.PayoutRequested)) return;
        OutputEvent.PayoutRequested request = (OutputEvent.PayoutRequested) event;

        if (request.kind != PayoutKind.VOUCHER) {
            log.accept("[PayoutHandler] " + request.kind
                    + " is not performed yet — it needs a backend");
            return;
        }

        VoucherService.Summary summary = new VoucherService.Summary();
        summary.bottles = request.bottles;
        summary.cans = request.cans;
        summary.returned = request.returned;
        summary.bottleAmount = request.bottleAmount;
        summary.canAmount = request.canAmount;

        // The reference is the clock in whole seconds, so a clock of 12345678 ms gives RVM-12345.
        // VoucherService uses it as the order id, voucher id and QR code.
        final String reference = "RVM-" + (System.currentTimeMillis() / 1000);
        new Thread(() -> {
            // The result is 0 when the voucher printed, otherwise the printer's error code, which
            // only goes to the log.
            int code = VoucherService.print(context, summary, reference, "");
            log.accept("[PayoutHandler] voucher " + reference
                    + (code == 0 ? " printed" : " refused by the printer, code " + code));
        }, "voucher-print").start();
    }
}
