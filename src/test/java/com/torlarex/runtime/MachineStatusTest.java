/*
 * Feeds a Harness algorithm hardware-check answers and deposit events and checks the text
 * MachineStatus builds from the events it subscribes to. The summary line and each OK/FAIL row
 * follow the latest check, door state, deposit and DoorBlocked output, and later events replace
 * earlier rows.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlarex.smartrecycling.algorithm.Harness;
import com.torlarex.smartrecycling.algorithm.hardware.HardwareParameters;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MachineStatusTest {

    @Test
    public void statusShowsTheHardwareCheckReadinessDoorwayAndTransactions() {
        // The one-element array lets the lambda reach the harness being built; every parameter
        // answers ok except printer.
        Harness[] h = new Harness[1];
        h[0] = new Harness(id -> h[0].sink.accept(new HardwareEvent.ParameterReported(id, !id.equals("printer"),
                "answered")), HardwareParameters.all());
        MachineStatus status = new MachineStatus("3.0.0");
        h[0].algorithm.events().subscribe(status);
        // Before any event the summary shows the startup text.
        assertEquals("starting up…", status.summary());

        h[0].algorithm.submit(new HardwareEvent.InitRequested());
        h[0].algorithm.submit(new InputEvent.DoorsChanged(true, true, true, true, true));
        String text = status.asText();
        // A failing printer makes both the hardware check row and the startup check row FAIL.
        assertTrue(text, text.startsWith("NOT ready — 5/6\n"));
        assertTrue(text, text.contains("FAIL Hardware check — Printer failed\n"));
        assertTrue(text, text.contains("FAIL Startup check — failed: Printer (run the hardware check again)\n"));
        assertTrue(text, text.contains("OK   Upper door locked\n"));

        // First deposit: code 1 is unresolved and goes back, code 2 resolves and passes weight,
        // vision, metal, size and fraud checks, giving 1 accepted, 1 returned.
        h[0].algorithm.submit(new InputEvent.DepositStarted());
        h[0].algorithm.submit(new InputEvent.BarcodeScanned("A", "1"));
        h[0].algorithm.submit(new InputEvent.BarcodeResolved(false, 0, 0, Material.UNKNOWN));
        h[0].algorithm.submit(new InputEvent.BarcodeScanned("A", "2"));
        h[0].algorithm.submit(new InputEvent.BarcodeResolved(true, 0, 50, Material.UNKNOWN));
        h[0].algorithm.submit(new InputEvent.WeightStable(20));
        h[0].algorithm.submit(new InputEvent.VisionClassified(true, Material.PLASTIC));
        h[0].algorithm.submit(new InputEvent.MetalMeasured(null));
        h[0].algorithm.submit(new InputEvent.VisionSized(100, 50));
        h[0].algorithm.submit(new InputEvent.FraudVerdict(false, "clean"));
        h[0].algorithm.submit(new InputEvent.DepositFinished(PayoutKind.VOUCHER));
        assertTrue(status.asText().contains("OK   Last transaction — 1 accepted, 1 returned\n"));
        // The row shows the last deposit's own counts.
        h[0].algorithm.submit(new InputEvent.DepositStarted());
        // A deposit with only an unresolved code: 0 accepted, 1 returned.
        h[0].algorithm.submit(new InputEvent.BarcodeScanned("A", "3"));
        h[0].algorithm.submit(new InputEvent.BarcodeResolved(false, 0, 0, Material.UNKNOWN));
        h[0].algorithm.submit(new InputEvent.DepositFinished(PayoutKind.VOUCHER));
        assertTrue(status.asText().contains("OK   Last transaction — 0 accepted, 1 returned\n"));

        // DoorBlocked is posted straight to the event bus, not submitted, and still switches the
        // summary to the doorway message.
        h[0].algorithm.events().post(new OutputEvent.DoorBlocked(true, 30_000));
        assertEquals("NOT ready — something is stuck in the doorway", status.summary());
        assertTrue(status.asText().contains("FAIL Doorway — blocked for 30000 ms — take the container out of the flap"));
    }
}
