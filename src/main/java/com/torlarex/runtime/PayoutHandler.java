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
        // Every bus event reaches this listener, but only payout requests are acted on.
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
        // The event carries the total, not the split between bottles and cans, so the deposit
        // is divided in proportion to the count.
        if (request.bottles > 0 && request.cans == 0) {
            summary.bottleAmount = request.totalDeposit;
        } else if (request.cans > 0 && request.bottles == 0) {
            summary.canAmount = request.totalDeposit;
        } else if (request.bottles + request.cans > 0) {
            // Each item gets an equal share. For example, a total of 1.00 over 3 bottles and 1 can
            // gives 0.25 each: 0.75 for bottles and 0.25 for cans. With no items, both amounts
            // stay 0.
            double perItem = request.totalDeposit / (request.bottles + request.cans);
            summary.bottleAmount = perItem * request.bottles;
            summary.canAmount = perItem * request.cans;
        }

        // The reference is in seconds since the epoch, so two payouts within the same second carry
        // the same reference.
        final String reference = "RVM-" + (System.currentTimeMillis() / 1000);
        // Printing runs off the bus thread, so a slow printer does not hold up other listeners.
        new Thread(() -> {
            int code = VoucherService.print(context, summary, reference, "");
            log.accept("[PayoutHandler] voucher " + reference
                    + (code == 0 ? " printed" : " refused by the printer, code " + code));
        }, "voucher-print").start();
    }
}
