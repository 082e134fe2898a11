package com.torlarex.smartrecycling.uidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.smartrecycling.algorithm.deposit.DepositState;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.OutputEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import caltevex.smartrecycling.base.common.StoragePaths;
import eu.smartrecycling.base.logging.LogPaths;

/** The whole machine through the launcher, against the backend, boards, PLC and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Synchronized because the bus may call in from other threads. Iteration still needs an
     * explicit lock on the list, as in seen and the failure dump.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // Runs at most seconds × 10 steps of 100 ms, so 90 gives 900 steps, and returns as soon as
        // done holds.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) AppRun.run(100);
        // Before the assertion fails, prints every collected event as JSON.
        if (!done.getAsBoolean()) synchronized (events) { for (Event e : events) System.out.println("EV " + e.getClass().getSimpleName() + " " + new com.google.gson.Gson().toJson(e)); }
        assertTrue("not reached in " + seconds + " s", done.getAsBoolean());
    }

    private boolean seen(Class<?> type) {
        synchronized (events) {
            return events.stream().anyMatch(type::isInstance);
        }
    }

    @Test
    public void startCheckDepositVoucherAndHeartbeat() throws Exception {
        try (AppRun.StandIns stands = new AppRun.StandIns()) {
            ActivityController<MainActivity> app = AppRun.launch(stands.backendUrl(), false);
            try {
                checkDepositVoucherAndHeartbeat(stands, app);
            } finally {
                AppRun.finish(app);
                // TF_CARD_DIR is a static set by this test, so it is reset even if the deposit
                // checks fail.
                StoragePaths.TF_CARD_DIR = null;
            }
        }
    }

    private void checkDepositVoucherAndHeartbeat(AppRun.StandIns stands, ActivityController<MainActivity> app)
            throws Exception {
        MachineRuntime runtime = MachineRuntime.current();
        // Subscribed before any wait, so events from the hardware check on are captured.
        runtime.algorithm().events().subscribe(events::add);
        // Every parameter passed: the boards, the PLC, network and server, the backend steps,
        // the barcode list, the printer, the camera and the payment terminal.
        runUntil(() -> runtime.status().asText().contains("OK   Hardware check — all parameters passed"), 90);
        runUntil(() -> runtime.status().isReady(), 10);
        runUntil(() -> stands.boards.command("status").endsWith("ring light 2"), 5);

        // A video old enough for the card: the keepalive's tick moves it there.
        StoragePaths.TF_CARD_DIR = new File(StoragePaths.BASE_CACHE_DIR).getParent() + "/tf";
        new File(StoragePaths.TF_CARD_DIR).mkdirs();
        File old = new File(StoragePaths.TRANSACTION_VIDEO, "20261201080000.mp4");
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // Backdates the file by 3,600,000 ms, one hour.
        old.setLastModified(System.currentTimeMillis() - 3_600_000L);

        // One box, 200 × 56 at (136, 104), on the belt frame.
        stands.cameraSees(new int[]{0xFF1E5AC8, 136, 104, 200, 56});
        clickButton(app, "Start deposit");
        runUntil(() -> runtime.algorithm().state() == DepositState.WAIT_BARCODE, 5);
        // No screensaver during a deposit.
        ViewGroup content = app.get().findViewById(android.R.id.content);
        // Moves the main looper 61 seconds ahead; the content still has its single child, so no
        // overlay was added.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(1, content.getChildCount());
        // Scanner A barcode, then a weight of 25 and two eye patterns sent in this order, lead to
        // the accepted container.
        stands.boards.command("scan A 4000000000017");
        runUntil(() -> runtime.algorithm().state() == DepositState.MEASURE, 10);
        stands.boards.command("weight 25");
        stands.boards.command("eyes 1 0 0 0");
        stands.boards.command("eyes 0 0 0 1");
        runUntil(() -> seen(OutputEvent.ContainerAccepted.class), 20);
        stands.boards.command("eyes 0 0 0 0");
        runUntil(() -> runtime.algorithm().state() == DepositState.WAIT_BARCODE, 10);
        // A different barcode on scanner B leads to the rejection.
        stands.boards.command("scan B 4000000000999");
        runUntil(() -> seen(OutputEvent.ContainerRejected.class), 10);
        clickButton(app, "Finish: voucher");
        runUntil(() -> seen(OutputEvent.DepositEnded.class), 10);
        assertTrue(runtime.status().asText(), runtime.status().asText().contains("Last transaction — 1 accepted, 1 returned"));
        runUntil(() -> new File(StoragePaths.BASE_CACHE_DIR, "vouchers").list() != null
                && new File(StoragePaths.BASE_CACHE_DIR, "vouchers").list().length == 1, 10);
        File voucherDir = new File(StoragePaths.BASE_CACHE_DIR, "vouchers");
        // The directory was just waited on to hold exactly one file, so index 0 is the voucher.
        String voucher = new String(Files.readAllBytes(voucherDir.listFiles()[0].toPath()));
        assertTrue(voucher, voucher.contains("Bottles 1 x € 0.25 = € 0.25"));
        assertTrue(voucher, voucher.contains("1 container(s) were returned."));
        String[] logs = new File(LogPaths.transactionDir()).list((d, n) -> n.endsWith(".log"));
        assertEquals(1, logs.length);

        // The video is expected at TF_CARD_DIR/<base cache folder name>/transaction_video/<same
        // file name>, and the original must be gone.
        runUntil(() -> new File(StoragePaths.TF_CARD_DIR + "/" + new File(StoragePaths.BASE_CACHE_DIR).getName()
                + "/transaction_video/20261201080000.mp4").isFile(), 15);
        assertFalse(old.exists());
        // The banner plays; idle after the deposit, the screensaver covers the screen.
        ViewGroup banner = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(3)).getChildAt(0);
        assertTrue(((android.widget.ImageView) banner.getChildAt(1)).getDrawable() != null);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // A second child on the content is the screensaver overlay.
        assertEquals(2, content.getChildCount());
        // The accepted bottle went through the door into its bin; belt stopped, door back in the middle.
        runUntil(() -> stands.plc.register(0x0100) == 0 && stands.plc.register(0x01FC) == 2, 15);
    }

    /**
     * Expects the content's first child to be a LinearLayout whose child 1 holds the buttons. It
     * clicks every Button whose text matches exactly, and does nothing if none matches.
     */
    private static void clickButton(ActivityController<MainActivity> app, String label) {
        LinearLayout screen = (LinearLayout) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout buttons = (LinearLayout) screen.getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
            }
        }
    }
}
