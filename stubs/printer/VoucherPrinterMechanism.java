package printer;

import caltevex.smartrecycling.base.common.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the voucher printer's mechanism (a device: ESC/POS bytes out, status in). It
 * "prints" the laid-out voucher as text to {@code <StoragePaths.BASE_CACHE_DIR>/vouchers/<name>.txt}.
 * The system property {@code printer.paperOut=true} makes it report paper out.
 */
public final class VoucherPrinterMechanism {

    public static final int PAPER_OUT = 1;
    public static final int WRITE_FAILED = 2;

    /** Null when the printer is ready, otherwise the fault. */
    public String status() {
        if (Boolean.getBoolean("printer.paperOut")) return "paper out";
        File dir = folder();
        return dir.isDirectory() || dir.mkdirs() ? null : "no printer — cannot write to " + dir;
    }

    /**
     * Prints {@code text} under {@code name} (the time when null).
     *
     * @return 0 when printed, {@link #PAPER_OUT} or {@link #WRITE_FAILED} otherwise
     */
    public int print(String name, String text) {
        if (Boolean.getBoolean("printer.paperOut")) return PAPER_OUT;
        File dir = folder();
        if (!dir.isDirectory() && !dir.mkdirs()) return WRITE_FAILED;
        String file = (name == null ? String.valueOf(System.currentTimeMillis()) : name) + ".txt";
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (Exception e) {
            return WRITE_FAILED;
        }
    }

    private static File folder() {
        return new File(StoragePaths.BASE_CACHE_DIR, "vouchers");
    }
}
