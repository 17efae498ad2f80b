/*
 * The constructor strips alpha from the histogram's colours and keeps boxes as half-open index
 * ranges over parallel colour and count arrays. It repeatedly sorts the box with the widest
 * single-channel spread by that channel and cuts it in two by count. The finished boxes are
 * averaged into palette. computePalette then maps each pixel of a frame to its nearest palette
 * entry by squared RGB distance, caches each colour's index in indexByColor, and returns the
 * palette as bytes together with the indices.
 */
package com.altarel.IMP.animation;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.media4.CipherParams;
import app.media4.IntHistogram;

/**
 * Builds a palette of at most maxColors colours from a colour histogram by median cut: the box of
 * colours with the widest channel range is split at the weighted median of that channel until
 * there are maxColors boxes; each box gives the count-weighted mean of its colours. Frames are
 * then mapped to the nearest palette colour. Safe to use from several threads.
 */
public class MedianCutQuantizer {
    private final int[] palette;
    /**
     * Shared by every computePalette call; filled the first time a colour is looked up.
     */
    private final ConcurrentHashMap<Integer, Byte> indexByColor = new ConcurrentHashMap<>();

    public MedianCutQuantizer(@NonNull IntHistogram histogram, int maxColors) {
        int n = histogram.size();
        int[] colors = new int[n];
        int[] counts = new int[n];
        for (int i = 0; i < n; i++) {
            // Alpha is masked off, so entries that differ only in alpha end up with equal RGB
            // values.
            colors[i] = histogram.valueAt(i) & 0xffffff;
            counts[i] = histogram.countAt(i);
        }
        List<int[]> boxes = new ArrayList<>();
        if (n > 0) {
            // A box is {start, end} with end exclusive; an empty histogram gets no boxes and so an
            // empty palette.
            boxes.add(new int[]{0, n});
        }
        while (boxes.size() < maxColors) {
            int widest = -1;
            int widestRange = 0;
            int widestChannel = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                for (int channel = 0; channel < 3; channel++) {
                    int range = range(colors, box, channel);
                    // Strictly greater, so on ties the earlier box and the lower channel win (red
                    // before green before blue).
                    if (range > widestRange) {
                        widestRange = range;
                        widest = b;
                        widestChannel = channel;
                    }
                }
            }
            if (widest < 0) {
                break; // every box holds one colour
            }
            int[] box = boxes.get(widest);
            sortBy(colors, counts, box, widestChannel);
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) total += counts[i];
            long half = 0;
            // Default cut after the box's first entry.
            int split = box[0] + 1;
            // Stops one short of the end, so both halves keep at least one colour. E.g. counts
            // 5,1,1 cut after the first entry (10 >= 7), while counts 1,1,6 never reach half and
            // cut before the last.
            for (int i = box[0]; i < box[1] - 1; i++) {
                half += counts[i];
                split = i + 1;
                if (half * 2 >= total) break;
            }
            boxes.set(widest, new int[]{box[0], split});
            boxes.add(new int[]{split, box[1]});
        }
        palette = new int[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            int[] box = boxes.get(b);
            long r = 0, g = 0, bl = 0, total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                // Zero counts still weigh 1, so total is never zero and such colours still shift
                // the mean.
                long c = Math.max(counts[i], 1);
                r += ((colors[i] >> 16) & 0xff) * c;
                g += ((colors[i] >> 8) & 0xff) * c;
                bl += (colors[i] & 0xff) * c;
                total += c;
            }
            // Integer means, truncated. E.g. red 10 with count 1 and red 20 with count 3 give 70/4
            // = 17.
            palette[b] = (int) ((r / total) << 16 | (g / total) << 8 | (bl / total));
        }
    }

    /**
     * @return the frame as palette (RGB triples), palette indices, width and height.
     */
    public CipherParams computePalette(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is dropped, matching how the palette was built.
            indices[i] = indexOf(pixels[i] & 0xffffff);
        }
        byte[] rgb = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Each entry becomes three bytes, red, green and blue; the casts keep the low 8 bits
            // of each shift.
            rgb[i * 3] = (byte) (palette[i] >> 16);
            rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
            rgb[i * 3 + 2] = (byte) palette[i];
        }
        return new CipherParams(rgb, indices, w, h);
    }

    private byte indexOf(int color) {
        Byte cached = indexByColor.get(color);
        if (cached != null) {
            return cached;
        }
        // Ties go to the lowest index, since only a strictly smaller distance replaces best.
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((color >> 16) & 0xff) - ((palette[i] >> 16) & 0xff);
            int dg = ((color >> 8) & 0xff) - ((palette[i] >> 8) & 0xff);
            int db = (color & 0xff) - (palette[i] & 0xff);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        // Two threads may compute the same colour at once; both store the same result.
        indexByColor.put(color, (byte) best);
        return (byte) best;
    }

    private static int channel(int color, int channel) {
        // Channel 0 is red (bits 16-23), 1 is green and 2 is blue.
        return (color >> (16 - 8 * channel)) & 0xff;
    }

    private static int range(int[] colors, int[] box, int channel) {
        int min = 255, max = 0;
        for (int i = box[0]; i < box[1]; i++) {
            int v = channel(colors[i], channel);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A single-entry box reports 0, so it is never chosen for splitting.
        return box[1] - box[0] > 1 ? max - min : 0;
    }

    private static void sortBy(int[] colors, int[] counts, int[] box, int channel) {
        int len = box[1] - box[0];
        long[] keyed = new long[len];
        for (int i = 0; i < len; i++) {
            int c = colors[box[0] + i];
            // Packs the channel value into the top byte, the colour into the next 24 bits and the
            // count into the low 32, so one sort orders by channel and then by colour. Flipping
            // the sign bit makes channel values of 128 and above sort after lower ones; as a
            // signed long they would otherwise come first.
            keyed[i] = (((long) channel(c, channel) << 56) ^ Long.MIN_VALUE) | ((long) c << 32) | (counts[box[0] + i] & 0xffffffffL);
        }
        Arrays.sort(keyed);
        for (int i = 0; i < len; i++) {
            // Unpacks colour and count, so each count stays with its colour.
            colors[box[0] + i] = (int) ((keyed[i] >> 32) & 0xffffff);
            counts[box[0] + i] = (int) keyed[i];
        }
    }
}
