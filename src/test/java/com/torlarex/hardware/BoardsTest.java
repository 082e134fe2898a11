/*
 * Drives the L88 board adapters against BoardsStandIn and checks the InputEvents and
 * hardware-check reports they produce. System properties named after serial device paths map each
 * path to a local TCP port of a named board; text commands to BoardsStandIn change doors, photo
 * eyes, weight, metal, scanners and distance. The monitors and bridge, started inside open()'s
 * callback, post events into one synchronized list that await() polls through Harness.await.
 * check() clears that list before a read, and the end of the test closes BoardsStandIn to see how
 * silent boards are reported.
 */
package com.torlarex.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.hardware.deposit.L88SensorBridge;
import com.torlarex.hardware.init.L88DoorMonitor;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.init.L88PhotoEyeMonitor;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.smartrecycling.algorithm.Harness;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import l88.BoardsStandIn;

/** The boards' input and the boards' part of the hardware check, against the boards stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    /**
     * Iteration over this list is done inside synchronized (events), as
     * Collections.synchronizedList requires.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    /** Points the board paths at the stand-in. */
    public static BoardsStandIn startBoards() throws Exception {
        // Port 0 is passed; each board's own port is then read back by name.
        BoardsStandIn boards = new BoardsStandIn(0);
        // ManualControlsTest reuses this helper, so the device-path-to-board mapping here serves
        // both tests.
        System.setProperty("serial./dev/ttyS1", "127.0.0.1:" + boards.port("control"));
        System.setProperty("serial./dev/ttyS3", "127.0.0.1:" + boards.port("scanA"));
        System.setProperty("serial./dev/ttyS2", "127.0.0.1:" + boards.port("scanB"));
        System.setProperty("serial./dev/ttyS6", "127.0.0.1:" + boards.port("meter"));
        return boards;
    }

    private <T extends Event> T await(Class<T> type, java.util.function.Predicate<T> match) throws Exception {
        // The one-element array lets the lambda store the match; the loop keeps the last matching
        // event, not the first.
        Object[] found = new Object[1];
        Harness.await(() -> {
            synchronized (events) {
                for (Event e : events) if (type.isInstance(e) && match.test(type.cast(e))) found[0] = e;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private HardwareEvent.ParameterReported check(L88HardwareInitAdapter boards, String id) throws Exception {
        // Clearing first means an older report for the same id cannot satisfy the wait.
        events.clear();
        boards.read(id);
        return await(HardwareEvent.ParameterReported.class, r -> r.parameterId.equals(id));
    }

    @Test
    public void boardInputBecomesInputEventsAndTheBoardsAnswerTheCheck() throws Exception {
        BoardsStandIn stand = startBoards();
        // The line consumer ignores every line.
        L88HardwareInitAdapter boards = new L88HardwareInitAdapter(RuntimeEnvironment.getApplication(), events::add,
                line -> { });
        L88DoorMonitor doors = new L88DoorMonitor(events::add);
        L88PhotoEyeMonitor eyes = new L88PhotoEyeMonitor(events::add);
        L88SensorBridge bridge = new L88SensorBridge(events::add);
        // The monitors and bridge start only once open() calls back; the latch limits that wait to
        // 10 seconds.
        CountDownLatch opened = new CountDownLatch(1);
        boards.open(() -> {
            doors.start();
            eyes.start();
            bridge.start();
            opened.countDown();
        });
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        try {
            // The first DoorsChanged reflects the boards' initial state: upper door closed and
            // locked, back door closed.
            await(InputEvent.DoorsChanged.class, d -> d.upperClosed && d.upperLocked && d.backClosed);
            stand.command("door upper open");
            await(InputEvent.DoorsChanged.class, d -> !d.upperClosed && d.lowerClosed);
            // The four digits map to eye1 to eye4 in order: 1 0 0 1 gives true, false, false,
            // true.
            stand.command("eyes 1 0 0 1");
            await(InputEvent.PhotoEyesChanged.class, e -> e.eye1 && !e.eye2 && !e.eye3 && e.eye4);
            stand.command("weight 31");
            await(InputEvent.WeightStable.class, w -> w.grams == 31);
            stand.command("metal 80");
            await(InputEvent.MetalMeasured.class, m -> Integer.valueOf(80).equals(m.frequency));
            // Scanner A sends a plain code, B a 16-digit code and then a code with bracketed
            // groups, which arrives as a DmCodeScanned rather than a BarcodeScanned.
            stand.command("scan A 4000000000017");
            stand.command("scan B 0104000000000017");
            stand.command("scan B (01)04000000000017(21)A7");
            await(InputEvent.BarcodeScanned.class, b -> b.source.equals("A") && b.barcode.equals("4000000000017"));
            await(InputEvent.BarcodeScanned.class, b -> b.source.equals("B") && b.barcode.equals("0104000000000017"));
            await(InputEvent.DmCodeScanned.class, d -> d.source.equals("B") && d.code.equals("(01)04000000000017(21)A7"));
            // A recreated launcher opens the boards and starts the bridge again: a code still comes once.
            CountDownLatch reopened = new CountDownLatch(1);
            // Only the bridge is started again; doors and eyes keep their first start.
            boards.open(() -> {
                bridge.start();
                reopened.countDown();
            });
            assertTrue(reopened.await(10, TimeUnit.SECONDS));
            Thread.sleep(500);
            events.clear();
            stand.command("scan A 4000000000024");
            await(InputEvent.BarcodeScanned.class, b -> b.barcode.equals("4000000000024"));
            // The pause leaves time for a second copy of the scan to arrive before the count.
            Thread.sleep(300);
            synchronized (events) {
                assertEquals(1, events.stream().filter(e -> e instanceof InputEvent.BarcodeScanned).count());
            }

            stand.command("distance 420");
            // Requests the distance of device 1 and waits until CmdHelper.current1Distance holds
            // the 420 set above.
            RvmHelper.getInstance().getDistanceByDId(1);
            Harness.await(() -> CmdHelper.current1Distance == 420);

            assertTrue(check(boards, "controlBoard").ok);
            // The control board check also fills machine id and firmware on L88SensorAdapter, so
            // they are read after it answers.
            Harness.await(() -> "0CA1F2E3D4C5".equals(L88SensorAdapter.get().machineId()));
            assertEquals("L88-CB 2.4.1", L88SensorAdapter.get().firmwareVersion());
            assertTrue(check(boards, "scanBoardA").ok);
            assertTrue(check(boards, "meterBoard").ok);
            // The meter board's firmware answer leaves the control board's firmware.
            assertEquals("L88-CB 2.4.1", L88SensorAdapter.get().firmwareVersion());
            // The paymentTerminal check reports not ok here.
            assertFalse(check(boards, "paymentTerminal").ok);

            // A status frame with a bad CRC changes nothing; the frames after it still count.
            stand.command("door upper closed");
            await(InputEvent.DoorsChanged.class, d -> d.upperClosed);
            events.clear();
            // The bad-CRC frame is followed by a valid eyes frame; the wait on that frame shows
            // later frames are still parsed.
            stand.command("badcrc");
            stand.command("eyes 0 0 0 0");
            await(InputEvent.PhotoEyesChanged.class, e -> !e.eye1 && !e.eye4);
            // The stored status still holds the closed upper door set before the bad frame, and no
            // DoorsChanged came from it.
            assertTrue(CmdHelper.peripheralStatusEntity.isUpperDoorClosed());
            synchronized (events) {
                for (Event e : events) assertFalse(e instanceof InputEvent.DoorsChanged);
            }
        } finally {
            stand.close();
        }
        // With BoardsStandIn closed, the control board check fails with the detail "not
        // answering".
        HardwareEvent.ParameterReported silent = check(boards, "controlBoard");
        assertFalse(silent.ok);
        assertEquals("not answering", silent.detail);
        assertFalse(check(boards, "scanBoardB").ok);
        // The adapter is closed first, then the monitors and bridge that were started in open()'s
        // callback.
        boards.close();
        doors.stop();
        eyes.stop();
        bridge.stop();
    }
}
