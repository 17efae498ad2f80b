// Stands in for the RealTimes SDK's native photo library (JNI, not available here): the same
// operations written in Java on ARGB pixel arrays.
package com.altarel.realtimes.internal;

public class JNIPhotoUtils {

    /**
     * Crops to newAspectRatio (width / height) across the full width, placed where the rows carry
     * the most detail. crop receives left, top, right, bottom; nFaces[0] gets 0.
     */
    public void cropPhoto(int[] pixels, int[] nFaces, int flags, int width, int height, float ratio,
                          float newAspectRatio, int[] crop) {
        nFaces[0] = 0;
        int cropHeight = Math.min(height, Math.max(1, Math.round(width / newAspectRatio)));
        long[] rowEnergy = new long[height + 1];
        for (int y = 0; y < height; y++) {
            long energy = 0;
            for (int x = 1; x < width; x++) {
                energy += Math.abs(luma(pixels[y * width + x]) - luma(pixels[y * width + x - 1]));
            }
            rowEnergy[y + 1] = rowEnergy[y] + energy;
        }
        int bestTop = (height - cropHeight) / 2;
        long best = -1;
        for (int top = 0; top + cropHeight <= height; top++) {
            long energy = rowEnergy[top + cropHeight] - rowEnergy[top];
            if (energy > best) {
                best = energy;
                bestTop = top;
            }
        }
        crop[0] = 0;
        crop[1] = bestTop;
        crop[2] = width;
        crop[3] = bestTop + cropHeight;
    }

    /**
     * saturation, contrastBoost and brightness are changes around 0 (no change). An opaque white
     * tint turns the photo grey; any other tint is laid over it at its alpha.
     */
    public void adjustColors(int[] pixels, int width, int height, float saturation, float contrastBoost,
                             float brightness, int tint) {
        float sat = 1f + saturation;
        float contrast = 1f + contrastBoost;
        float offset = brightness * 128f;
        boolean grey = tint == 0xFFFFFFFF;
        float tintAlpha = grey ? 0f : (tint >>> 24) / 255f;
        int[] tintRgb = { (tint >> 16) & 0xff, (tint >> 8) & 0xff, tint & 0xff };
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            float l = luma(p);
            int[] rgb = { (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff };
            for (int c = 0; c < 3; c++) {
                float v = grey ? l : l + (rgb[c] - l) * sat;
                v = (v - 128f) * contrast + 128f + offset;
                v = v + (tintRgb[c] - v) * tintAlpha;
                rgb[c] = clamp(v);
            }
            pixels[i] = (p & 0xff000000) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        }
    }

    /** Stretches the levels in place; result as in calculateAutoAdjustParameters. */
    public void adjustPhoto(int[] pixels, int width, int height, float[] result) {
        calculateAutoAdjustParameters(pixels, width, height, result);
        if (result[0] == 1) {
            float black = result[1];
            float scale = 255f / (result[2] - black);
            for (int i = 0; i < width * height; i++) {
                int p = pixels[i];
                int r = clamp((((p >> 16) & 0xff) - black) * scale);
                int g = clamp((((p >> 8) & 0xff) - black) * scale);
                int b = clamp(((p & 0xff) - black) * scale);
                pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * result[0] is 1 when the levels should be stretched: the darkest and brightest 0.5% of the
     * luma histogram (result[1], result[2]) span less than 240 of 255. result[3] is the stretch
     * factor.
     */
    public void calculateAutoAdjustParameters(int[] pixels, int width, int height, float[] result) {
        int count = width * height;
        int[] histogram = new int[256];
        for (int i = 0; i < count; i++) {
            histogram[clamp(luma(pixels[i]))]++;
        }
        int clip = count / 200;
        int black = 0;
        for (int sum = 0; black < 255 && (sum += histogram[black]) <= clip; black++) { }
        int white = 255;
        for (int sum = 0; white > 0 && (sum += histogram[white]) <= clip; white--) { }
        boolean adjust = white - black >= 16 && white - black < 240;
        result[0] = adjust ? 1 : 0;
        result[1] = black;
        result[2] = white;
        result[3] = adjust ? 255f / (white - black) : 1f;
    }

    /** Maps each channel through the 256-entry tone curve, then dims it by dimAmount. */
    public void autoenhance(int[] pixels, int width, int height, float[] curve, float dimAmount) {
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            int r = clamp(curve[(p >> 16) & 0xff] / dimAmount);
            int g = clamp(curve[(p >> 8) & 0xff] / dimAmount);
            int b = clamp(curve[p & 0xff] / dimAmount);
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
    }

    private static float luma(int p) {
        return 0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
