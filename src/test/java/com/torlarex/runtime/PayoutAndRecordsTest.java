/*
 * Covers three runtime parts that write files or talk to the printer. A PayoutHandler lays out and
 * stores vouchers, only logs donations, and refuses when the "printer.paperOut" property is set. A
 * TransactionLog opens a per-deposit log and video on DepositStarted and closes both on
 * DepositEnded. A PrinterInitAdapter reports the printer as ready or gives the fault. Log lines
 * from the handler and the video land in a blocking queue, and next() takes them in order with a
 * timeout.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;
import com.torlarex.smartrecycling.printer.PrinterInitAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import caltevex.smartrecycling.base.common.StoragePaths;
import eu.smartrecycling.base.logging.LogPaths;
import eu.smartrecycling.base.logging.SystemMetrics;
import printer.VoucherPrinterMechanism;

@RunWith(RobolectricTestRunner.class)
public class PayoutAndRecordsTest {

    /**
     * A blocking queue lets next() wait for lines written on other threads.
     */
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // The paper-out property is global, so it is removed after each test to keep the printer
        // ready for the following ones.
        System.clearProperty("printer.paperOut");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String next() throws InterruptedException {
        // Waits up to 5 s for the next line and fails with "no log line" if none comes.
        String line = log.poll(5, TimeUnit.SECONDS);
        assertNotNull("no log line", line);
        return line;
    }

    @Test
    public void aVoucherPayoutPrintsTheLaidOutVoucherADonationIsOnlyLoggedAndPaperOutIsRefused()
            throws Exception {
        // The euro sign set here is the one expected on every voucher line below.
        VoucherService.setCurrencySymbol("€");
        PayoutHandler payout = new PayoutHandler(RuntimeEnvironment.getApplication(), log::add);
        File vouchers = new File(StoragePaths.BASE_CACHE_DIR, "vouchers");
        File config = new File(StoragePaths.PRINT_TICKET_CONFIG);
        config.getParentFile().mkdirs();
        // The ticket config must exist before the payout. Its title becomes the voucher's first
        // line.
        Files.write(config.toPath(),
                "{\"title\":\"Deposit voucher\",\"validDays\":90}".getBytes(StandardCharsets.UTF_8));

        // Asks for 1 bottle, 2 cans and 1 returned container, with 0.25 for bottles and 0.30 for
        // cans. The voucher shows the per-can price 0.30 / 2 = 0.15 and the total 0.25 + 0.30 =
        // 0.55.
        payout.onEvent(new OutputEvent.PayoutRequested(PayoutKind.VOUCHER, 1, 2, 1, 0.25, 0.30));
        String line = next();
        assertTrue(line, line.endsWith(" printed"));
        // The third space-separated word of the "… printed" line is the voucher reference, and the
        // voucher text is stored as <reference>.txt.
        String reference = line.split(" ")[2];
        String voucher = read(new File(vouchers, reference + ".txt"));
        assertTrue(voucher, voucher.startsWith("Deposit voucher\n---"));
        assertTrue(voucher, voucher.contains("Bottles 1 x € 0.25 = € 0.25\n"));
        assertTrue(voucher, voucher.contains("Cans 2 x € 0.15 = € 0.30\n"));
        assertTrue(voucher, voucher.contains("Total € 0.55\n"));
        assertTrue(voucher, voucher.contains("Voucher " + reference + "\n"));
        assertTrue(voucher, voucher.contains("1 container(s) were returned.\n"));

        // The file count before the donation shows that the donation writes no voucher.
        int printed = vouchers.list().length;
        payout.onEvent(new OutputEvent.PayoutRequested(PayoutKind.DONATION, 1, 0, 0, 0.25, 0));
        assertTrue(next().contains("DONATION is not performed yet"));
        assertEquals(printed, vouchers.list().length);

        System.setProperty("printer.paperOut", "true");
        payout.onEvent(new OutputEvent.PayoutRequested(PayoutKind.VOUCHER, 0, 2, 0, 0, 0.50));
        // With paper out, the request is refused and the log line ends with the printer's
        // PAPER_OUT code.
        assertTrue(next().endsWith("refused by the printer, code " + VoucherPrinterMechanism.PAPER_OUT));
    }

    @Test
    public void aDepositOpensItsTransactionLogAndRecordingAndTheEndClosesThem() throws Exception {
        TransactionVideo video = new TransactionVideo(log::add);
        // The transaction log is handed the video, so starting and ending a deposit also starts
        // and stops the recording.
        TransactionLog transaction = new TransactionLog(video);

        transaction.accept(new InputEvent.DepositStarted());
        String id = SystemMetrics.getInstance().getTransactionId();
        // The transaction id is exactly 14 digits.
        assertTrue(id, id.matches("\\d{14}"));
        File dir = new File(LogPaths.transactionDir());
        // The first log line names the recording path <id>.mp4. While recording, only the .mp4.tmp
        // file exists.
        assertTrue(next().endsWith("/" + id + ".mp4"));
        assertTrue(new File(dir, id + ".mp4.tmp").isFile());
        // Events passed to LogContext while the transaction is open end up in its log as "[event]
        // …" lines.
        LogContext.follow(new OutputEvent.StateChanged("IDLE", "WAIT_BARCODE"));

        transaction.accept(new OutputEvent.DepositEnded("finished"));
        // Ending the deposit resets the transaction id to the empty string.
        assertEquals("", SystemMetrics.getInstance().getTransactionId());
        String text = read(new File(dir, id + ".log"));
        assertTrue(text, text.contains("[TransactionLog] transaction " + id + " — logging to"));
        assertTrue(text, text.contains("[event] StateChanged from=IDLE to=WAIT_BARCODE"));
        assertTrue(text, text.contains("ended: finished"));
        // No frame came in, so the writer finishes with none and removes the partial file.
        assertTrue(next().contains("0 frames written"));
        File partial = new File(dir, id + ".mp4.tmp");
        // Polls for up to about 5 s (50 × 100 ms) because the partial file is removed on another
        // thread.
        for (int i = 0; i < 50 && partial.exists(); i++) Thread.sleep(100);
        assertFalse(partial.exists());
        assertFalse(video.isRecording());
        // No frames were written, so no final .mp4 remains either.
        assertFalse(new File(dir, id + ".mp4").exists());
    }

    @Test
    public void thePrinterCheckAnswersReadyOrTheFault() throws Exception {
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        PrinterInitAdapter adapter =
                new PrinterInitAdapter(RuntimeEnvironment.getApplication(), events::add);

        // Each read("printer") puts one ParameterReported into the queue. On success, detail is
        // only used as the failure message.
        adapter.read("printer");
        HardwareEvent.ParameterReported ready =
                (HardwareEvent.ParameterReported) events.poll(5, TimeUnit.SECONDS);
        assertTrue(ready.detail, ready.ok);
        // Setting paper out before the second read turns the answer into ok false with detail
        // "paper out".
        System.setProperty("printer.paperOut", "true");
        adapter.read("printer");
        HardwareEvent.ParameterReported out =
                (HardwareEvent.ParameterReported) events.poll(5, TimeUnit.SECONDS);
        assertEquals("printer", out.parameterId);
        assertFalse(out.ok);
        assertEquals("paper out", out.detail);
    }
}
