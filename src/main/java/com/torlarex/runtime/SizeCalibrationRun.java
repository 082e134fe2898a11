package com.torlarex.runtime;

import com.torlarex.domain.detection.Detection;
import com.torlarex.logic.dimension.PinholeSizeModel;

import eu.smartrecycling.base.logging.LogPaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A maintenance run for fitting a new size calibration: while it runs, every container box of
 * every judged frame is recorded with the model's mm estimate; on stop the estimates are
 * summed up per position across the frame, and written as a CSV in the log folder.
 */
public final class SizeCalibrationRun {

    /** Position bins across the frame. */
    static final int BINS = 8;

    private final PinholeSizeModel model;
    private final Consumer<String> log;
    private final List<double[]> samples = new ArrayList<>();
    private String label;
    private int frameWidth;
    private volatile boolean running;

    public SizeCalibrationRun(PinholeSizeModel model, Consumer<String> log) {
        this.model = model;
        this.log = log;
    }

    public synchronized void start(String label, int frameWidth) {
        this.label = label;
        this.frameWidth = frameWidth;
        samples.clear();
        running = true;
        log.accept("[SizeCalibrationRun] '" + label + "' started over a " + frameWidth + " px frame");
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void onFrame(List<Detection> detections) {
        if (!running) return;
        for (Detection d : detections) {
            if (!"bottle".equals(d.getClassName()) && !"can".equals(d.getClassName())) continue;
            double[] mm = model.sizeMm(d.getLeft(), d.getTop(), d.getRight(), d.getBottom());
            samples.add(new double[]{(d.getLeft() + d.getRight()) / 2.0, d.getWidth(), d.getHeight(), mm[0], mm[1]});
        }
    }

    /** Ends the run: logs count, median and spread of the length per position bin, and writes the CSV. */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        StringBuilder summary = new StringBuilder("[SizeCalibrationRun] '" + label + "': " + samples.size() + " boxes");
        for (int bin = 0; bin < BINS; bin++) {
            List<Double> lengths = new ArrayList<>();
            for (double[] s : samples) {
                if (Math.min(BINS - 1, (int) (s[0] * BINS / frameWidth)) == bin) lengths.add(s[3]);
            }
            if (lengths.isEmpty()) continue;
            Collections.sort(lengths);
            summary.append(String.format(Locale.ROOT, "; x %d-%d px: %d, median %.1f mm, spread %.1f mm",
                    bin * frameWidth / BINS, (bin + 1) * frameWidth / BINS, lengths.size(),
                    lengths.get(lengths.size() / 2), lengths.get(lengths.size() - 1) - lengths.get(0)));
        }
        log.accept(summary.toString());
        writeCsv();
    }

    private void writeCsv() {
        String dir = LogPaths.logDir();
        if (dir == null) return;
        File csv = new File(dir, "calibration-" + label + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".csv");
        try (FileWriter out = new FileWriter(csv)) {
            out.write("centre_x_px,width_px,height_px,length_mm,height_mm\n");
            for (double[] s : samples) {
                out.write(String.format(Locale.ROOT, "%.0f,%.0f,%.0f,%.1f,%.1f%n", s[0], s[1], s[2], s[3], s[4]));
            }
            log.accept("[SizeCalibrationRun] written to " + csv);
        } catch (IOException e) {
            log.accept("[SizeCalibrationRun] CSV not written: " + e);
        }
    }
}
