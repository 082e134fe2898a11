package com.torlarex.thirdparty.init;

import com.caltevex.smartrecycling.entity.BarcodeEntity;
import com.caltevex.smartrecycling.entity.ThrBarcodeEntity;
import com.torlarex.backend.init.StandardBarcodes;
import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Hardware port for the {@code barcodeDatabase} parameter: a read updates the barcode list in the
 * background and reports whether the articles on the machine look usable.
 *
 * <p>The two sources are:
 * <ul>
 *   <li><b>Third party</b> — the vendor's endpoint, {@code /recycling/app/upgrade/barcode},
 *       via {@link ThirdPartyBarcodes}. Needs a configured server.</li>
 *   <li><b>Standard</b> — the backend's barcode endpoint behind {@link StandardBarcodes}.</li>
 * </ul>
 *
 * <p>The third party is used only when the flag is on and a server is configured; otherwise the
 * standard backend is used.
 */
public final class BarcodeInitAdapter implements HardwarePort {

    private static final String PARAMETER = "barcodeDatabase";

    /** A real run of articles is never this short, so the count must at least clear it. */
    private static final long SUSPICIOUSLY_SMALL = 10;

    private final Consumer<Event> events;
    private final Supplier<DevConfigEntity> template;
    private final Supplier<Boolean> thirdPartyEnabled;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public BarcodeInitAdapter(Consumer<Event> events,
                              Supplier<DevConfigEntity> template,
                              Supplier<Boolean> thirdPartyEnabled) {
        this.events = events;
        this.template = template;
        this.thirdPartyEnabled = thirdPartyEnabled;
    }

    @Override
    public void read(String parameterId) {
        if (!PARAMETER.equals(parameterId)) {
            // Other parameters are answered at once, unverified, on the caller's thread.
            report(parameterId, false, "not verified — the barcode adapter does not own this parameter");
            return;
        }
        // A read that arrives while an update is running is dropped and gets no report of its own.
        if (!running.compareAndSet(false, true)) return; // one update at a time

        // The report comes later through events, from this background thread.
        new Thread(this::update, "barcode-update").start();
    }

    private void update() {
        try {
            runUpdate();
        } finally {
            running.set(false);
        }
    }

    private void runUpdate() {
        String source = useThirdParty() ? "3rd party" : "standard backend";

        BarcodeStore.Outcome outcome;
        String failure = null;
        try {
            outcome = useThirdParty() ? fromThirdParty() : fromStandard();
        } catch (Throwable t) {
            // Falls back to toString so the detail never reads "null".
            failure = t.getMessage() == null ? t.toString() : t.getMessage();
            outcome = null;
        }

        /* Judge by what is on the machine, not by what the fetch did. A fetch can fail while the
           database is already good — and a fetch can "succeed" while the list is wrong. */
        long count = BarcodeStore.articleCount();
        // A count of 9 fails and a count of 10 passes.
        boolean plausible = count >= SUSPICIOUSLY_SMALL;

        // The checks run in order: a failed fetch first, then an empty list, then a short one. A
        // failed fetch with 0 articles still reports unverified, because 0 is below the threshold.
        if (failure != null) {
            /* A failed update can still leave a usable database behind it, so the verdict
               follows the article count. */
            report(PARAMETER, plausible,
                    count + " articles, version " + BarcodeStore.currentVersion() + " — " + source
                            + " update failed: " + failure);
            return;
        }
        if (count == 0) {
            report(PARAMETER, false, "empty — the machine knows no articles (" + source + ")");
            return;
        }
        if (!plausible) {
            /* Installed and counted, but too few articles to be a real list. */
            report(PARAMETER, false,
                    "only " + count + " articles — the list looks wrong (" + source + ")");
            return;
        }
        // The detail uses the outcome's own string form.
        report(PARAMETER, true, outcome + " from the " + source);
    }

    /** Third party only when the flag is on and a server is configured. */
    private boolean useThirdParty() {
        // A null flag counts as off.
        return Boolean.TRUE.equals(thirdPartyEnabled.get()) && thirdPartyServer() != null;
    }

    private DevConfigEntity.ThirdPartyApiServer thirdPartyServer() {
        DevConfigEntity t = template.get();
        DevConfigEntity.ThirdPartyApiServer s = t == null ? null : t.getThirdPartyApiServer();
        // A blank or whitespace-only domain is treated as no server.
        if (s == null || s.getServerDomain() == null || s.getServerDomain().trim().isEmpty()) {
            return null;
        }
        return s;
    }

    private BarcodeStore.Outcome fromThirdParty() {
        ThrBarcodeEntity list = new ThirdPartyBarcodes().fetch(thirdPartyServer(), BarcodeStore.currentVersion());
        return BarcodeStore.importList(list.getVersion(), list.getList());
    }

    private BarcodeStore.Outcome fromStandard() {
        StandardBarcodes uploader = new StandardBarcodes();
        BarcodeEntity list = uploader.fetchIfNewer(BarcodeStore.currentVersion());
        // Null means the backend has nothing newer than the installed version.
        if (list == null) return BarcodeStore.unchanged();

        BarcodeStore.Outcome outcome = BarcodeStore.importList(list.getVersion(), list.getList());
        // The new version is reported back only when the import actually changed the list.
        if (outcome.changed) uploader.reportVersion(outcome.version);
        return outcome;
    }

    private void report(String parameterId, boolean verified, String detail) {
        events.accept(new HardwareEvent.ParameterReported(parameterId, verified, detail));
    }
}
