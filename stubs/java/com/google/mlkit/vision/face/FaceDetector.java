// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, not served by the
// registry). It has no face model: it takes the picture's background colour from its border and
// reports each region that stands out from it, big enough to be a face, with that region's box.
// A plain picture has no such region and gives no face.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds faces in pictures; process() answers on the options' executor, or at once without one. */
public class FaceDetector {
    /** Sum of the three channels' differences from the background that counts as standing out. */
    private static final int THRESHOLD = 60;
    /** Side of the grid cells the regions are found on, as a share of the shorter side. */
    private static final int CELLS = 48;

    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (closed) return Tasks.forException(new IllegalStateException("The detector is closed"));
        return Tasks.call(options.executor != null ? options.executor : Runnable::run, () -> detect(bitmap));
    }

    public void close() {
        closed = true;
    }

    static List<Face> detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int background = background(px, w, h);
        int cell = Math.max(1, Math.min(w, h) / CELLS);
        int cw = (w + cell - 1) / cell, ch = (h + cell - 1) / cell;
        boolean[] marked = new boolean[cw * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (standsOut(px[y * w + x], background)) marked[(y / cell) * cw + x / cell] = true;
            }
        }
        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[cw * ch];
        for (int start = 0; start < marked.length; start++) {
            if (!marked[start] || seen[start]) continue;
            int left = cw, top = ch, right = -1, bottom = -1;
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(start);
            seen[start] = true;
            while (!todo.isEmpty()) {
                int c = todo.poll(), cx = c % cw, cy = c / cw;
                left = Math.min(left, cx);
                right = Math.max(right, cx);
                top = Math.min(top, cy);
                bottom = Math.max(bottom, cy);
                int[] next = {cx > 0 ? c - 1 : -1, cx < cw - 1 ? c + 1 : -1, cy > 0 ? c - cw : -1, cy < ch - 1 ? c + cw : -1};
                for (int n : next) {
                    if (n >= 0 && marked[n] && !seen[n]) {
                        seen[n] = true;
                        todo.add(n);
                    }
                }
            }
            if ((right - left + 1) * 10 < cw / 2 || (bottom - top + 1) * 10 < ch / 2) continue;
            faces.add(new Face(exactBox(px, w, background,
                    new Rect(left * cell, top * cell, Math.min(w, (right + 1) * cell), Math.min(h, (bottom + 1) * cell)))));
        }
        return faces;
    }

    /** The pixels' box inside a region's cells. */
    private static Rect exactBox(int[] px, int w, int background, Rect cells) {
        Rect box = new Rect(cells.right, cells.bottom, cells.left - 1, cells.top - 1);
        for (int y = cells.top; y < cells.bottom; y++) {
            for (int x = cells.left; x < cells.right; x++) {
                if (!standsOut(px[y * w + x], background)) continue;
                box.set(Math.min(box.left, x), Math.min(box.top, y), Math.max(box.right, x), Math.max(box.bottom, y));
            }
        }
        box.right++;
        box.bottom++;
        return box;
    }

    /** The median colour of the picture's border. */
    private static int background(int[] px, int w, int h) {
        int n = 2 * (w + h);
        int[] r = new int[n], g = new int[n], b = new int[n];
        for (int i = 0; i < n; i++) {
            int p = i < w ? px[i] : i < 2 * w ? px[(h - 1) * w + i - w]
                    : i < 2 * w + h ? px[(i - 2 * w) * w] : px[(i - 2 * w - h) * w + w - 1];
            r[i] = (p >> 16) & 0xff;
            g[i] = (p >> 8) & 0xff;
            b[i] = p & 0xff;
        }
        Arrays.sort(r);
        Arrays.sort(g);
        Arrays.sort(b);
        return (r[n / 2] << 16) | (g[n / 2] << 8) | b[n / 2];
    }

    private static boolean standsOut(int p, int background) {
        return Math.abs(((p >> 16) & 0xff) - ((background >> 16) & 0xff)) + Math.abs(((p >> 8) & 0xff) - ((background >> 8) & 0xff))
                + Math.abs((p & 0xff) - (background & 0xff)) > THRESHOLD;
    }
}
