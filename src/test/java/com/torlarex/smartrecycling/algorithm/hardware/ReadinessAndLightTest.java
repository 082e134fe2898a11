/*
 * Puts MachineReadiness and EntranceLightPolicy on one EventBus and posts door, startup-fault,
 * keepalive, init and deposit events to them. Readiness snapshots are collected by a listener
 * subscribed after the subject, and the light colours by a display lambda. The light policy's
 * scheduler is replaced, so the test decides when a delayed action runs.
 */
package com.torlarex.smartrecycling.algorithm.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.algorithm.signal.EntranceLightPolicy;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.HardwareParameter;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.SignalColour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadinessAndLightTest {

    private final EventBus bus = new EventBus();
    /**
     * Every ReadinessChanged in order; lastReadiness reads the newest and fails with an index
     * error if none was published.
     */
    private final List<HardwareEvent.ReadinessChanged> readiness = new ArrayList<>();

    private HardwareEvent.ReadinessChanged lastReadiness() {
        return readiness.get(readiness.size() - 1);
    }

    @Test
    public void readinessFollowsDoorsKeepaliveAndStartupFaults() {
        new MachineReadiness(bus);
        bus.subscribe(e -> {
            if (e instanceof HardwareEvent.ReadinessChanged) readiness.add((HardwareEvent.ReadinessChanged) e);
        });
        // Five door flags, all true, give a ready machine with five items.
        bus.post(new InputEvent.DoorsChanged(true, true, true, true, true));
        assertTrue(lastReadiness().ready);
        assertEquals(5, lastReadiness().total);

        HardwareParameter printer = new HardwareParameter("printer", "Printer", 1, false);
        // A failed startup parameter adds a sixth item at index 5 and makes the machine not ready.
        bus.post(new HardwareEvent.StartupFaultsChanged(Collections.singletonList(printer), Collections.emptyList()));
        assertFalse(lastReadiness().ready);
        assertEquals("failed: Printer (run the hardware check again)", lastReadiness().items.get(5).detail);

        bus.post(new HardwareEvent.StartupFaultsChanged(Collections.emptyList(), Collections.emptyList()));
        // With the faults cleared, a silent keepalive takes over the entry at index 5 and names
        // the board's label.
        bus.post(new HardwareEvent.KeepaliveChanged(false, "PLC", Collections.emptyList()));
        assertEquals("silent: PLC", lastReadiness().items.get(5).detail);
        assertEquals(6, lastReadiness().readyCount);

        bus.post(new HardwareEvent.KeepaliveChanged(true, "", Collections.emptyList()));
        // The false second flag shows up as item 1 with UNLOCKED and makes the machine not ready
        // again.
        bus.post(new InputEvent.DoorsChanged(true, false, true, true, true));
        assertFalse(lastReadiness().ready);
        assertEquals("UNLOCKED", lastReadiness().items.get(1).detail);
    }

    @Test
    public void readinessIsPublishedAgainWhenOnlyItsTotalChanges() {
        new MachineReadiness(bus);
        bus.subscribe(e -> {
            if (e instanceof HardwareEvent.ReadinessChanged) readiness.add((HardwareEvent.ReadinessChanged) e);
        });
        HardwareParameter board = new HardwareParameter("controlBoard", "Control board", 1, true);
        bus.post(new HardwareEvent.StartupFaultsChanged(Collections.singletonList(board), Collections.emptyList()));
        assertEquals(6, lastReadiness().total);
        bus.post(new HardwareEvent.KeepaliveChanged(false, "Control board", Collections.emptyList()));
        assertEquals(0, lastReadiness().readyCount);
        assertEquals(7, lastReadiness().total);
    }

    @Test
    public void entranceLightThroughInitDepositRejectionAndEnd() {
        List<SignalColour> shown = new ArrayList<>();
        List<Runnable> delayed = new ArrayList<>();
        // The scheduler stub checks that every delay is the error hold and keeps the action
        // without running it. Nothing clears the error colour until the test calls run.
        new EntranceLightPolicy(bus, shown::add, (ms, action) -> {
            assertEquals(EntranceLightPolicy.ERROR_HOLD_MILLIS, ms);
            delayed.add(action);
        });
        bus.post(new HardwareEvent.InitStarted());
        bus.post(new HardwareEvent.ReadinessChanged(true, 5, 5, Collections.emptyList()));
        // Readiness that arrives during the init run shows no colour.
        assertTrue(shown.isEmpty());
        bus.post(new HardwareEvent.InitCompleted(true, Collections.emptyList()));
        bus.post(new InputEvent.DepositStarted());
        bus.post(new OutputEvent.StateChanged("WAIT_BARCODE", "LOOKUP"));
        bus.post(new OutputEvent.ContainerRejected(null, "weight"));
        bus.post(new OutputEvent.StateChanged("LOOKUP", "WAIT_BARCODE"));
        bus.post(new OutputEvent.ReadyForNextContainer());
        // The error colour holds until its delay has run.
        assertEquals(SignalColour.RED, shown.get(shown.size() - 1));
        // Ends the error hold by hand; the colours that follow come from the rest of the deposit
        // and the final readiness.
        delayed.get(0).run();
        bus.post(new OutputEvent.StateChanged("WAIT_BARCODE", "IDLE"));
        bus.post(new OutputEvent.DepositEnded("finished"));
        // Readiness falling to 4 of 5 gives the closing RED in the expected list.
        bus.post(new HardwareEvent.ReadinessChanged(false, 4, 5, Collections.emptyList()));
        assertEquals("[GREEN, BLUE, RED, GREEN, RED]", shown.toString());
    }
}
