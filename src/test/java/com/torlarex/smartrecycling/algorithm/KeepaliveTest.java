/*
 * Drives the keepalive through a Harness whose reader records every id it is asked for and answers
 * at once through the harness sink, except for the id held in silent. The test checks three
 * things: the keepalive reads the critical boards once per period, it reports a KeepaliveChanged
 * only when the outcome changes, and it stops reading after stop().
 */
package com.torlarex.smartrecycling.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlarex.smartrecycling.algorithm.hardware.HardwareParameters;
import com.torlarex.smartrecycling.events.HardwareEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {

    private String silent;
    private final List<String> reads = new ArrayList<>();
    /**
     * A one-element array, because the reader lambda is built before the Harness exists and still
     * has to reach its sink.
     */
    private final Harness[] h = new Harness[1];

    private void tick() {
        // Advances the main looper by exactly one keepalive period, so each call lets the
        // keepalive run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RvmAlgorithm.KEEPALIVE_PERIOD_MILLIS));
    }

    @Test
    public void keepaliveReadsTheCriticalBoardsAndReportsChangesUntilStopped() {
        h[0] = new Harness(id -> {
            reads.add(id);
            if (!id.equals(silent)) h[0].sink.accept(new HardwareEvent.ParameterReported(id, true, "alive"));
        }, HardwareParameters.all());
        h[0].algorithm.submit(new HardwareEvent.InitRequested());
        // Drops the reads made by the startup hardware check, so that only the keepalive's reads
        // are counted.
        reads.clear();

        tick();
        assertEquals("[controlBoard, scanBoardA, scanBoardB, meterBoard, plc]", reads.toString());
        HardwareEvent.KeepaliveChanged first = h[0].last(HardwareEvent.KeepaliveChanged.class);
        assertTrue(first.criticalAlive);
        assertEquals(5, first.items.size());

        // From now on meterBoard gets no answer; two periods pass before the loss is asserted.
        silent = "meterBoard";
        tick();
        tick();
        HardwareEvent.KeepaliveChanged lost = h[0].last(HardwareEvent.KeepaliveChanged.class);
        assertFalse(lost.criticalAlive);
        // criticalSilent carries the board's label, not its id.
        assertEquals("Meter board", lost.criticalSilent);
        tick();
        // No change, no new event.
        assertEquals(2, h[0].all(HardwareEvent.KeepaliveChanged.class).size());

        h[0].algorithm.keepalive().stop();
        reads.clear();
        tick();
        assertTrue(reads.isEmpty());
    }
}
