/*
 * Runs each L88ManualControls action against a PlcStandIn on a free local port and the boards from
 * BoardsTest.startBoards(), checking both the result text and the PLC registers it writes. The
 * adapter is opened and movement allowed before any control, and applyBeltConfiguration sets the
 * belt's speed stages. After the PLC, boards and adapter close, the same controls are called again
 * to check their failure texts. A second test checks that run hands each result, a failing
 * action's included, to the given callback through the given executor.
 */
package com.torlarex.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.hardware.motor.BeltSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import l88.BoardsStandIn;
import l88.PlcStandIn;

/** Every manual control against the PLC and boards stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ManualControlsTest {

    /**
     * Result texts are compared through toString().
     */
    private static String text(L88ManualControls.Result r) {
        return r.toString();
    }

    @Test
    public void eachControlDrivesItsPartAndSaysWhatHappened() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port number that PlcStandIn is then
        // given explicitly.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The address is set before the PLC and adapter are created, so the adapter's PLC client
        // finds it.
        System.setProperty("plc.address", "127.0.0.1:" + port);
        PlcStandIn plc = new PlcStandIn(port);
        BoardsStandIn boards = BoardsTest.startBoards();
        L88HardwareInitAdapter adapter = new L88HardwareInitAdapter(RuntimeEnvironment.getApplication(), e -> { }, l -> { });
        CountDownLatch opened = new CountDownLatch(1);
        adapter.open(opened::countDown);
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        // Movement is allowed before the belt, compactor and sorter controls run.
        adapter.setMovementAllowed(true);
        try {
            // The template's belt: motor on the left, 20 at the start, 60 when running.
            adapter.applyBeltConfiguration("left", 20, 60);
            // Five stages from 20 to 60 in equal steps: (60 − 20) / 4 = 10.
            assertArrayEquals(new float[]{20, 30, 40, 50, 60}, L88ManualControls.beltSpeeds(), 0f);
            assertEquals("belt running forward at stage 1 (20) — motor on the left · 20",
                    text(L88ManualControls.belt(L88ManualControls.FORWARD, 1)));
            // The belt register's value differs with direction and stage: 21 here, 15 after the
            // reverse command below.
            assertEquals(21, plc.register(0x0100));
            assertEquals("belt running reverse at stage 7 (60) — motor on the left · 60",
                    text(L88ManualControls.belt(L88ManualControls.REVERSE, 7)));
            assertEquals(15, plc.register(0x0100));
            // The one-argument belt(STOP) stops without a stage.
            assertEquals("belt stopped", text(L88ManualControls.belt(L88ManualControls.STOP)));
            assertEquals("compactor running forward", text(L88ManualControls.compactor(L88ManualControls.FORWARD)));
            assertEquals(1, plc.register(0x0110));
            assertEquals("belt and compactor stopped", text(L88ManualControls.stopAll()));
            // stopAll clears both the belt register 0x0100 and the compactor register 0x0110.
            assertEquals(0, plc.register(0x0100) + plc.register(0x0110));

            assertEquals("sorter door -> left · 35 peak", text(L88ManualControls.sorterLeft()));
            // sorterLeft writes 1 to register 0x01FC; each sorter move reports its target and the
            // peak.
            assertEquals(1, plc.register(0x01FC));
            assertEquals("sorter door -> right · 35 peak", text(L88ManualControls.sorterRight()));
            assertEquals("sorter door -> zero · 35 peak", text(L88ManualControls.sorterZero()));
            assertEquals("sorter door -> middle · 35 peak", text(L88ManualControls.sorterMiddle()));

            assertEquals("SORTER servo torque=12 peak=40 pulse=5 speed=1200 · centre (closed) · firmware 20260812 · τ 12",
                    text(L88ManualControls.sorterServo()));
            assertEquals("COMPACTOR servo torque=20 peak=55 pulse=0 speed=0 · firmware 20260812 · τ 20",
                    text(L88ManualControls.compactorServo()));
            plc.setVersion(20_250_101);
            // An older PLC version turns the servo readout into a firmware warning naming both
            // versions.
            assertTrue(text(L88ManualControls.sorterServo()).startsWith("PLC firmware 20250101 is older than 20260812"));

            assertEquals("inspection light on", text(L88ManualControls.light(true)));
            assertEquals("entrance light green", text(L88ManualControls.entranceLight(L88ManualControls.EntranceColor.GREEN)));
            boards.command("weight 31");
            // The weight read after "weight 31" shows the same 31 g in both parts of the text.
            assertEquals("scale reads 31 g · 31 g", text(L88ManualControls.weight()));
            assertEquals("barcode scanners off", text(L88ManualControls.scanners(false)));
            Thread.sleep(300);
            // Once the scanners are off, board A answers the scan command with a switched-off
            // text.
            assertEquals("scan board A is switched off", boards.command("scan A 4000000000017"));
        } finally {
            // PLC, boards and adapter are closed here so the calls after the block meet a silent
            // PLC.
            plc.close();
            boards.close();
            adapter.close();
        }
        // Without the PLC the firmware read fails and the servo text says so.
        assertEquals("PLC firmware could not be read — is Modbus connected? · no fw",
                text(L88ManualControls.sorterServo()));
        assertEquals("PLC did not acknowledge sorter left", text(L88ManualControls.sorterLeft()));
        String stop = text(L88ManualControls.stopAll());
        // stopAll reports a failure for the belt and the compactor separately.
        assertTrue(stop, stop.startsWith("stop failed — belt: ") && stop.contains(" compactor: "));
    }

    @Test
    public void runDeliversOnTheGivenThreadAlsoAfterAFailure() throws Exception {
        List<String> delivered = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        // The executor records the name of the thread that hands it the delivery, then runs the
        // delivery there.
        java.util.function.Consumer<Runnable> onMain = r -> {
            delivered.add(Thread.currentThread().getName());
            r.run();
        };
        L88ManualControls.run(() -> new L88ManualControls.Result("ok"), onMain, r -> {
            delivered.add(r.message);
            done.countDown();
        });
        // A thrown exception becomes a result whose message is "failed: " followed by the
        // exception's own text.
        L88ManualControls.run(() -> {
            throw new IllegalStateException("PLC gone");
        }, onMain, r -> {
            delivered.add(r.message);
            done.countDown();
        });
        // Both deliveries must arrive within 5 seconds before the list is read.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The thread name shows the actions run on a thread named l88-manual-control, which hands
        // results to onMain.
        assertTrue(delivered.toString(), delivered.contains("ok")
                && delivered.contains("failed: java.lang.IllegalStateException: PLC gone")
                && delivered.contains("l88-manual-control"));
    }
}
