package com.torlarex.runtime;

import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.OutputEvent;

import eu.smartrecycling.base.logging.LogPaths;
import eu.smartrecycling.base.logging.RvmLogger;
import eu.smartrecycling.base.logging.SystemMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Opens and closes the per-transaction log and video around a customer session.
 *
 * <p>The recording starts and stops on the same events as the log, and the video file carries
 * the same transaction id as the log.
 */
final class TransactionLog implements Consumer<Event> {

    private static final SimpleDateFormat NAME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);

    private final TransactionVideo video;

    TransactionLog(TransactionVideo video) {
        this.video = video;
    }

    @Override
    public void accept(Event event) {
        if (event instanceof InputEvent.DepositStarted) {
            // The id is 14 digits and changes once per second. It names both the log file and the
            // video.
            String id = NAME.format(new Date());
            SystemMetrics.getInstance().setTransactionId(id);
            RvmLogger.i("[TransactionLog] transaction " + id + " — logging to "
                    + LogPaths.transactionDir() + "/" + id + ".log");
            // The recording is named after the transaction, and stops on the matching event below.
            if (video != null) video.start(id);
        } else if (event instanceof OutputEvent.DepositEnded) {
            // The id is read here before it is cleared below, so the end line still names the
            // transaction.
            RvmLogger.i("[TransactionLog] transaction "
                    + SystemMetrics.getInstance().getTransactionId()
                    + " ended: " + ((OutputEvent.DepositEnded) event).cause);
            SystemMetrics.getInstance().setTransactionId("");
            // The recorder is optional. Without one, only the log is kept.
            if (video != null) video.stop();
        }
    }
}
