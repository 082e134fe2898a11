/*
 * Listens on the event bus for barcode lookup requests and answers each with an
 * InputEvent.BarcodeResolved through the events consumer. Lookups against the on-device article
 * store run on a single background daemon thread, one at a time in the order they were submitted.
 * An unknown barcode or a failed query yields a not-found answer with zero ranges and UNKNOWN
 * material. A found article yields its weight, size, material and deposit, with a default weight
 * range when the article has no positive maximum.
 */
package com.torlarex.data.barcode;

import com.torlarex.data.log.DataLog;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;
import com.torlarex.smartrecycling.events.OutputEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.utils.DataSourceOperator;

/**
 * Answers {@link com.torlarex.smartrecycling.events.OutputEvent.BarcodeLookupRequested}
 * from the on-device article list.
 */
public final class BarcodeArticleLookup implements EventBus.Listener {

    /** Maximum weight used when the article carries none. */
    private static final int FALLBACK_MAX_WEIGHT_GRAMS = 50;

    /** Material codes mapped to aluminium. */
    private static final List<String> METAL = Arrays.asList("A", "I", "M");
    /** Material codes mapped to plastic; any other code is unknown. */
    private static final List<String> NON_METAL = Arrays.asList("C", "G", "P");

    /**
     * Receives every answer, and is called from the barcode-lookup thread rather than from the
     * thread that delivered the request.
     */
    private final Consumer<Event> events;

    /**
     * A single thread serialises the lookups in submission order; as a daemon it does not keep the
     * JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "barcode-lookup");
        t.setDaemon(true);
        return t;
    });

    public BarcodeArticleLookup(Consumer<Event> events) {
        this.events = events;
    }

    @Override
    public void onEvent(Event event) {
        // Every other event type is ignored.
        if (!(event instanceof OutputEvent.BarcodeLookupRequested)) {
            return;
        }
        final String barcode = ((OutputEvent.BarcodeLookupRequested) event).barcode;

        /* The lookup runs on its own thread, off the caller's. */
        io.execute(() -> answer(barcode));
    }

    private void answer(String barcode) {
        final long startedAt = System.currentTimeMillis();
        BarCodeInfo item;
        try {
            // A thrown query is treated like a missing article, so each request still gets an
            // answer.
            item = DataSourceOperator.getInstance().queryBarCodeInfo(barcode);
        } catch (Throwable e) {
            DataLog.get().e("[BarcodeArticleLookup.answer] lookup of " + barcode + " failed: " + e);
            item = null;
        }
        // The elapsed time is used only in the log lines.
        final long elapsedMs = System.currentTimeMillis() - startedAt;

        if (item == null) {
            DataLog.get().i("[BarcodeArticleLookup.answer] " + barcode + " is not in the article list (" + elapsedMs + " ms)");
            events.accept(new InputEvent.BarcodeResolved(
                    false, 0, 0, Material.UNKNOWN));
            return;
        }

        int weightMin = value(item.getWeightMin(), 0);
        int weightMax = value(item.getWeightMax(), 0);
        // A missing or non-positive maximum replaces the whole range, so min 20 with max null
        // becomes 0-50 g.
        if (weightMax <= 0) {
            weightMax = FALLBACK_MAX_WEIGHT_GRAMS;
            weightMin = 0;
        }

        final Material material = material(item.getMaterial());
        DataLog.get().i("[BarcodeArticleLookup.answer] " + barcode + " → " + item.getName()
                + " " + material + " " + weightMin + "-" + weightMax + " g, deposit "
                + (item.getDepositFee() != null ? item.getDepositFee().doubleValue() : 0.0) + " (" + elapsedMs + " ms)");

        // Missing length and height bounds become 0, and a missing deposit becomes 0.0.
        events.accept(new InputEvent.BarcodeResolved(
                true, weightMin, weightMax, material,
                value(item.getLengthMin(), 0), value(item.getLengthMax(), 0),
                value(item.getHeightMin(), 0), value(item.getHeightMax(), 0),
                item.getDepositFee() == null ? 0.0 : item.getDepositFee().doubleValue()
        ));
    }

    /**
     * The code is trimmed and upper-cased before matching, so " a " gives ALUMINIUM and "p" gives
     * PLASTIC, while "X" or any multi-letter code gives UNKNOWN.
     */
    private static Material material(String raw) {
        if (raw == null) {
            return Material.UNKNOWN;
        }
        final String code = raw.trim().toUpperCase();
        if (METAL.contains(code)) {
            return Material.ALUMINIUM;
        }
        if (NON_METAL.contains(code)) {
            return Material.PLASTIC;
        }
        return Material.UNKNOWN;
    }

    private static int value(Integer boxed, int fallback) {
        return boxed != null ? boxed : fallback;
    }
}
