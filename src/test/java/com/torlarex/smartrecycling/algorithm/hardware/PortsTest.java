/*
 * Checks four small pieces directly: CompositeHardwarePort routing reads by id and broadcasting
 * commands, PaymentInitAdapter sending exactly one report per case, MaintenanceEntry comparing
 * against a code read on each call, and EventBus delivery when a listener posts or throws. Each
 * test wires its subject to lambdas that record calls or reports into lists or queues and then
 * compares them.
 */
package com.torlarex.smartrecycling.algorithm.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.domain.payment.PaymentTerminalType;
import com.torlarex.hardware.init.PaymentInitAdapter;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.algorithm.maintenance.MaintenanceEntry;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the hardware check and the maintenance gate rest on. */
@RunWith(RobolectricTestRunner.class)
public class PortsTest {

    @Test
    public void compositeRoutesReadsToTheirOwnerAndCommandsToEveryPort() {
        List<String> calls = new ArrayList<>();
        List<Event> reports = new ArrayList<>();
        HardwarePort boards = new HardwarePort() {
            @Override public void read(String id) { calls.add("boards read " + id); }
            @Override public void setBarcodeScannersEnabled(boolean on) { calls.add("boards scanners " + on); }
            @Override public void setInspectionLight(boolean on) { calls.add("boards light " + on); }
        };
        // A lambda is enough here, so read is HardwarePort's only abstract method. The two command
        // methods fall back to their defaults, which can write nothing into calls.
        HardwarePort printer = id -> calls.add("printer read " + id);
        // Each register maps its listed ids to that port. Reports for ids that no port owns go to
        // the sink passed to the constructor.
        CompositeHardwarePort composite = new CompositeHardwarePort(reports::add)
                .register(boards, "controlBoard", "plc")
                .register(printer, "printer");
        composite.read("plc");
        composite.read("printer");
        // No port owns aiCamera, so nothing lands in calls. The failure report at reports index 0
        // is the only trace of this read.
        composite.read("aiCamera");
        composite.setBarcodeScannersEnabled(true);
        composite.setInspectionLight(false);
        // Both commands reach every registered port, but only boards records them, so they appear
        // once each after the two routed reads.
        assertEquals("[boards read plc, printer read printer, boards scanners true, boards light false]",
                calls.toString());
        HardwareEvent.ParameterReported unowned = (HardwareEvent.ParameterReported) reports.get(0);
        assertEquals("aiCamera", unowned.parameterId);
        assertFalse(unowned.ok);
        assertEquals("no adapter registered", unowned.detail);
    }

    @Test
    public void paymentAdapterAnswersEachCaseOnce() throws Exception {
        BlockingQueue<HardwareEvent.ParameterReported> reports = new LinkedBlockingQueue<>();
        // A null terminal type asked for an id it does not own still answers with a failed report.
        // take() waits for it with no time limit.
        new PaymentInitAdapter(null, () -> null, e -> reports.add((HardwareEvent.ParameterReported) e))
                .read("printer");
        HardwareEvent.ParameterReported foreign = reports.take();
        assertEquals("printer", foreign.parameterId);
        assertFalse(foreign.ok);

        new PaymentInitAdapter(PaymentTerminalType.CARD_TERMINAL, () -> null,
                e -> reports.add((HardwareEvent.ParameterReported) e)).read("paymentTerminal");
        // poll returns null after five seconds, so a missing report fails on the field access
        // below.
        HardwareEvent.ParameterReported missing = reports.poll(5, TimeUnit.SECONDS);
        assertFalse(missing.ok);
        assertEquals("CARD_TERMINAL configured, but no terminal installed", missing.detail);

        // The supplier returns a terminal whose single method returns true, which gives the
        // connected report.
        new PaymentInitAdapter(PaymentTerminalType.CARD_TERMINAL, () -> () -> true,
                e -> reports.add((HardwareEvent.ParameterReported) e)).read("paymentTerminal");
        HardwareEvent.ParameterReported connected = reports.poll(5, TimeUnit.SECONDS);
        assertTrue(connected.ok);
        assertEquals("CARD_TERMINAL connected", connected.detail);
        // None of the three reads produced a second report.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void maintenanceOpensOnlyWithTheConfiguredCode() {
        String[] code = {"4711"};
        // The code is fetched through the supplier on each accepts call, so changing code[0]
        // reconfigures the entry between assertions.
        MaintenanceEntry entry = new MaintenanceEntry(() -> code[0]);
        assertTrue(entry.accepts("4711"));
        assertFalse(entry.accepts("4712"));
        assertFalse(entry.accepts(null));
        code[0] = null;
        // A null configured code does not match a null entry, and an empty one does not match an
        // empty entry.
        assertFalse(entry.accepts(null));
        code[0] = "";
        assertFalse(entry.accepts(""));
    }

    @Test
    public void busDeliversInOrderAlsoWhenAListenerPostsOrThrows() {
        EventBus bus = new EventBus();
        List<String> seen = new ArrayList<>();
        EventBus.Listener first = e -> {
            seen.add("first " + e.getClass().getSimpleName());
            if (e instanceof InputEvent.DepositStarted) bus.post(new InputEvent.WeightStable(1));
        };
        bus.subscribe(first);
        bus.subscribe(e -> {
            throw new IllegalStateException("broken listener");
        });
        bus.subscribe(e -> seen.add("third " + e.getClass().getSimpleName()));
        bus.post(new InputEvent.DepositStarted());
        bus.unsubscribe(first);
        bus.post(new InputEvent.DepositStarted());
        assertEquals("[first DepositStarted, first WeightStable, third WeightStable, third DepositStarted,"
                + " third DepositStarted]", seen.toString());
    }
}
