package com.torlarex.rvmai;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for librvmai's detector, which runs a model on the board's NPU (a device): it finds
 * the regions of a frame that differ from the belt (the colour at the frame's corners) on an
 * 8-pixel grid, one box per connected region, and classes each by its colour: blue is a
 * "bottle", red a "can", orange or skin tones a "hand". Score 0.9.
 */
public final class NativeDetector {

    private static final int CELL = 8;
    private static final int DIFFERENT = 60;

    private NativeDetector() {
    }

    /** Loading the model: nothing to load here. */
    public static void load() {
    }

    public static List<DetectionInfo> detect(Bitmap frame) {
        int w = frame.getWidth() / CELL;
        int h = frame.getHeight() / CELL;
        int belt = frame.getPixel(1, 1);
        int[][] colour = new int[w][h];
        boolean[][] object = new boolean[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                colour[x][y] = frame.getPixel(x * CELL + CELL / 2, y * CELL + CELL / 2);
                object[x][y] = distance(colour[x][y], belt) > DIFFERENT;
            }
        }
        List<DetectionInfo> found = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (!object[x][y]) continue;
                // Flood the region; r, g and b add up its colour.
                int[] box = {x, y, x, y};
                long[] rgb = new long[4];
                List<int[]> todo = new ArrayList<>();
                todo.add(new int[]{x, y});
                object[x][y] = false;
                while (!todo.isEmpty()) {
                    int[] c = todo.remove(todo.size() - 1);
                    box[0] = Math.min(box[0], c[0]);
                    box[1] = Math.min(box[1], c[1]);
                    box[2] = Math.max(box[2], c[0]);
                    box[3] = Math.max(box[3], c[1]);
                    int p = colour[c[0]][c[1]];
                    rgb[0] += (p >> 16) & 0xFF;
                    rgb[1] += (p >> 8) & 0xFF;
                    rgb[2] += p & 0xFF;
                    rgb[3]++;
                    for (int[] n : new int[][]{{c[0] + 1, c[1]}, {c[0] - 1, c[1]}, {c[0], c[1] + 1}, {c[0], c[1] - 1}}) {
                        if (n[0] >= 0 && n[1] >= 0 && n[0] < w && n[1] < h && object[n[0]][n[1]]) {
                            object[n[0]][n[1]] = false;
                            todo.add(n);
                        }
                    }
                }
                found.add(new DetectionInfo(classOf(rgb[0] / rgb[3], rgb[1] / rgb[3], rgb[2] / rgb[3]), 0.9f,
                        box[0] * CELL, box[1] * CELL, (box[2] + 1) * CELL, (box[3] + 1) * CELL,
                        frame.getWidth(), frame.getHeight()));
            }
        }
        return found;
    }

    private static String classOf(long r, long g, long b) {
        if (b > r && b > g) return "bottle";
        if (r > g && g > b && g > r / 2) return "hand";
        return "can";
    }

    private static int distance(int p, int q) {
        return Math.abs(((p >> 16) & 0xFF) - ((q >> 16) & 0xFF)) + Math.abs(((p >> 8) & 0xFF) - ((q >> 8) & 0xFF))
                + Math.abs((p & 0xFF) - (q & 0xFF));
    }
}
