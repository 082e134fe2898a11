package com.torlarex.runtime;

import android.content.Context;

import com.torlarex.smartrecycling.printer.PrinterLog;
import com.torlarex.smartrecycling.printer.Printers;
import com.torlarex.smartrecycling.printer.model.VoucherPrintJob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Prints the deposit voucher.
 *
 * <p>Bottles and cans are separate rows carrying a count, a unit price and a total, followed by
 * the sum.
 */
public final class VoucherService {

    /** What came out for one customer, already priced. */
    public static final class Summary {
        public int bottles;
        public int cans;
        public double bottleAmount;
        public double canAmount;
        public int returned;

        /**
         * The total is the sum of the row amounts, so the printed sum matches the rows.
         */
        public double total() {
            return bottleAmount + canAmount;
        }
    }

    /**
     * Declared volatile because it is set from one thread and read by print on voucher threads.
     */
    private static volatile String currencySymbol = "";

    private VoucherService() {
    }

    /** The symbol the voucher is printed with. Empty prints the bare figure. */
    public static void setCurrencySymbol(String symbol) {
        // Null becomes empty, and surrounding whitespace is dropped.
        currencySymbol = symbol == null ? "" : symbol.trim();
        PrinterLog.get().i("[VoucherService.setCurrencySymbol] currency is now '"
                + currencySymbol + "'");
    }

    public static String currencySymbol() {
        return currencySymbol;
    }

    /**
     * Prints one voucher.
     *
     * @param reference   used as the order id, voucher id, write-off number and QR code
     * @param description the first description line; {@code null} prints none
     * @return 0 when the voucher printed, otherwise the printer's error code
     */
    public static int print(Context context, Summary summary, String reference,
                            String description) {
        VoucherPrintJob job = new VoucherPrintJob();
        job.setDepositItems(items(summary));
        job.setTotalMoney(summary.total());
        // A non-empty symbol gets a trailing space so it does not run into the figure.
        job.setCurrencySymbol(currencySymbol.isEmpty() ? "" : currencySymbol + " ");
        job.setPrintTime(stamp());
        job.setOrderId(reference);
        job.setVoucherId(reference);
        job.setWriteOffNumberMark(reference);
        job.setQrCode(reference);
        job.setDesc(description == null ? "" : description);
        // This line is always printed, even when 0 containers were returned.
        job.setDesc2(summary.returned + " container(s) were returned.");

        PrinterLog.get().i("[VoucherService.print] " + summary.bottles + " bottle(s), "
                + summary.cans + " can(s), total " + summary.total()
                + " " + currencySymbol + ", ref " + reference);
        return Printers.get().printVoucher(context, job);
    }

    private static List<VoucherPrintJob.DepositItem> items(Summary summary) {
        List<VoucherPrintJob.DepositItem> out = new ArrayList<>();
        // Rows appear only for nonzero counts, which also keeps the unit price from dividing by
        // zero. For example, 0.75 over 3 bottles prints a unit price of 0.25.
        if (summary.bottles > 0) {
            out.add(new VoucherPrintJob.DepositItem("Bottles", summary.bottles,
                    summary.bottleAmount / summary.bottles, summary.bottleAmount));
        }
        if (summary.cans > 0) {
            out.add(new VoucherPrintJob.DepositItem("Cans", summary.cans,
                    summary.canAmount / summary.cans, summary.canAmount));
        }
        return out;
    }

    private static String stamp() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and print
        // can run on several threads at once.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
    }
}
