package com.torlarex.smartrecycling.printer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.smartrecycling.printer.model.VoucherPrintJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import caltevex.smartrecycling.base.common.StoragePaths;
import printer.VoucherPrinterMechanism;

/** The voucher printer: lays a job out as text lines and hands them to the mechanism. */
public final class Printers {

    private static final Printers INSTANCE = new Printers();
    private static final Gson GSON = new Gson();

    private final VoucherPrinterMechanism mechanism = new VoucherPrinterMechanism();

    private Printers() {
    }

    public static Printers get() {
        return INSTANCE;
    }

    /**
     * Prints one voucher; blocks until the mechanism answers. One voucher prints at a time.
     *
     * @return 0 when printed, otherwise the printer's error code
     */
    public synchronized int printVoucher(Context context, VoucherPrintJob job) {
        int code = mechanism.print(job.getVoucherId(), layout(job));
        if (code != 0) {
            PrinterLog.get().w("[Printers.printVoucher] " + job.getVoucherId()
                    + " refused, code " + code + " (" + mechanism.status() + ")");
        }
        return code;
    }

    /** Null when the printer is ready, otherwise its fault, e.g. "paper out". */
    public String status() {
        return mechanism.status();
    }

    private static String layout(VoucherPrintJob job) {
        StringBuilder out = new StringBuilder();
        header(out);
        out.append("--------------------------------\n");
        String c = job.getCurrencySymbol() == null ? "" : job.getCurrencySymbol();
        for (VoucherPrintJob.DepositItem item : job.getDepositItems()) {
            // e.g. "Bottles 3 x € 0.25 = € 0.75"
            out.append(item.getName()).append(' ').append(item.getCount()).append(" x ")
                    .append(c).append(money(item.getUnitPrice())).append(" = ")
                    .append(c).append(money(item.getAmount())).append('\n');
        }
        line(out, "Total ", c + money(job.getTotalMoney()));
        line(out, "Time ", job.getPrintTime());
        line(out, "Order ", job.getOrderId());
        line(out, "Voucher ", job.getVoucherId());
        line(out, "Write-off ", job.getWriteOffNumberMark());
        line(out, "", job.getDesc());
        line(out, "", job.getDesc2());
        line(out, "QR ", job.getQrCode());
        return out.toString();
    }

    /** Each text setting of the cached print config is a header line; no file, no header. */
    private static void header(StringBuilder out) {
        File file = new File(StoragePaths.PRINT_TICKET_CONFIG);
        if (!file.isFile()) return;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject config = GSON.fromJson(in, JsonObject.class);
            for (Map.Entry<String, JsonElement> e : config.entrySet()) {
                JsonElement value = e.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    line(out, "", value.getAsString());
                }
            }
        } catch (Exception e) {
            PrinterLog.get().w("[Printers.header] print config not readable: " + e);
        }
    }

    /** Appends the line unless its value is empty. */
    private static void line(StringBuilder out, String label, String value) {
        if (value != null && !value.isEmpty()) out.append(label).append(value).append('\n');
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
