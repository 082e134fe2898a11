/*
 * Runs the hardware check through a CompositeHardwarePort. The simulated machine serves every
 * parameter except paymentTerminal, which goes to a PaymentInitAdapter set to DISABLED. The first
 * run has a silent server and a failing printer; a rerun with both healthy must clear the startup
 * faults. The main looper is advanced by hand, so reads, answers and timeouts run only inside
 * idleFor.
 */
package com.torlarex.smartrecycling.uidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlarex.domain.payment.PaymentTerminalType;
import com.torlarex.hardware.init.PaymentInitAdapter;
import com.torlarex.smartrecycling.algorithm.Harness;
import com.torlarex.smartrecycling.algorithm.hardware.CompositeHardwarePort;
import com.torlarex.smartrecycling.algorithm.hardware.HardwareParameters;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.HardwareParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The hardware check against the simulated machine and the payment adapter. */
@RunWith(RobolectricTestRunner.class)
public class SimulatedInitTest {

    /**
     * Labels in list order, so the assertions also check the order of the failures.
     */
    private static String labels(List<HardwareParameter> parameters) {
        List<String> out = new ArrayList<>();
        for (HardwareParameter p : parameters) out.add(p.label);
        return out.toString();
    }

    @Test
    public void everyParameterIsReadInOrderASilentOneTimesOutAndARerunRechecksTheFailures() {
        List<String> commands = new ArrayList<>();
        SimulatedMachine sim = new SimulatedMachine(commands::add);
        sim.silentParameterId = "server";
        sim.failingParameterId = "printer";
        // A one-element array, because the Harness reader has to reach a composite that can only
        // be built once h.sink exists.
        CompositeHardwarePort[] hardware = new CompositeHardwarePort[1];
        Harness h = new Harness(id -> hardware[0].read(id), HardwareParameters.all());
        List<String> simIds = new ArrayList<>();
        for (HardwareParameter p : HardwareParameters.all()) {
            // paymentTerminal is left out here because the payment adapter below owns it.
            if (!p.id.equals("paymentTerminal")) simIds.add(p.id);
        }
        hardware[0] = new CompositeHardwarePort(h.sink)
                .register(sim, simIds.toArray(new String[0]))
                .register(new PaymentInitAdapter(PaymentTerminalType.DISABLED, () -> null, h.sink), "paymentTerminal");
        sim.attach(h.algorithm);

        h.algorithm.submit(new HardwareEvent.InitRequested());
        // InitStarted is already the second recorded event right after submit, before the looper
        // has run.
        assertTrue(h.events.get(1) instanceof HardwareEvent.InitStarted);
        // Thirty seconds of looper time covers every read and the silent server's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        List<String> reads = new ArrayList<>();
        for (String id : simIds) reads.add("read → " + id);
        // The first commands are one read per simulated id, in HardwareParameters.all() order.
        assertEquals(reads, commands.subList(0, reads.size()));
        HardwareEvent.InitCompleted done = h.last(HardwareEvent.InitCompleted.class);
        assertFalse(done.ready);
        assertEquals("[Server, Printer]", labels(done.failed));
        HardwareEvent.StartupFaultsChanged faults = h.last(HardwareEvent.StartupFaultsChanged.class);
        assertEquals("[Server, Printer]", labels(faults.outstanding));
        assertTrue(faults.rechecking.isEmpty());
        boolean paymentNotFitted = false;
        for (HardwareEvent.ParameterReported r : h.all(HardwareEvent.ParameterReported.class)) {
            // A DISABLED terminal is reported ok with a "not fitted" detail, so it is not among
            // the failures.
            paymentNotFitted |= r.parameterId.equals("paymentTerminal") && r.ok && r.detail.startsWith("not fitted");
        }
        assertTrue(paymentNotFitted);

        // The rerun reads everything again; the two failures are marked as rechecking.
        sim.silentParameterId = null;
        sim.failingParameterId = null;
        int before = h.all(HardwareEvent.StartupFaultsChanged.class).size();
        h.algorithm.submit(new HardwareEvent.InitRequested());
        // The first StartupFaultsChanged after the rerun's submit is published before the looper
        // runs. It lists the earlier failures as rechecking.
        HardwareEvent.StartupFaultsChanged rechecking = h.all(HardwareEvent.StartupFaultsChanged.class).get(before);
        assertEquals("[Server, Printer]", labels(rechecking.rechecking));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With nothing silent or failing, the rerun completes ready and leaves no outstanding
        // faults.
        assertTrue(h.last(HardwareEvent.InitCompleted.class).ready);
        assertTrue(h.last(HardwareEvent.StartupFaultsChanged.class).outstanding.isEmpty());
    }
}
