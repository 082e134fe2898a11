package ZtlApi;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the board maker's system API (ZtlApi.ZtlManager), which only exists on its Android boards.
 * It reads the CPU and memory figures from Linux /proc; there is no NPU here, so the NPU usage is null.
 */
public class ZtlManager {

    private static final ZtlManager INSTANCE = new ZtlManager();

    /** Last /proc/stat sample: total and idle jiffies, and this process's jiffies. */
    private long lastTotal, lastIdle, lastProcess;

    public static ZtlManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager; refuses a host without /proc. */
    public void setContext(Context context) {
        if (!Files.isReadable(Paths.get("/proc/stat"))) {
            throw new UnsupportedOperationException("no /proc/stat on this host");
        }
    }

    /** Whole-machine CPU use in percent since the previous call (since boot on the first). */
    public synchronized double getCPUUsage() throws IOException {
        long[] cpu = cpuJiffies();
        double used = percent((cpu[0] - lastTotal) - (cpu[1] - lastIdle), cpu[0] - lastTotal);
        lastTotal = cpu[0];
        lastIdle = cpu[1];
        return used;
    }

    /** Used memory in percent of the total, from /proc/meminfo. */
    public double getMemoryUsage() throws IOException {
        long total = 0, available = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII)) {
            String[] f = line.split("\\s+");
            if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]);
            if (f[0].equals("MemAvailable:")) available = Long.parseLong(f[1]);
        }
        return percent(total - available, total);
    }

    /** This process's share of all CPU time, in percent, since the previous call. */
    public synchronized double getProcessCpuUsage() throws IOException {
        long total = cpuJiffies()[0];
        String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.US_ASCII);
        // Fields after the command name: utime and stime are the 12th and 13th.
        String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        long process = Long.parseLong(f[11]) + Long.parseLong(f[12]);
        double used = percent(process - lastProcess, total - lastTotal);
        lastProcess = process;
        return used;
    }

    public String getNpuUsage() {
        return null;
    }

    private static long[] cpuJiffies() throws IOException {
        String[] f = Files.readAllLines(Paths.get("/proc/stat"), StandardCharsets.US_ASCII).get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
        // idle plus iowait
        return new long[]{total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
    }

    private static double percent(long part, long whole) {
        return whole <= 0 ? 0.0 : 100.0 * part / whole;
    }
}
