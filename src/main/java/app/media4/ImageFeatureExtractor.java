/*
 * Turns a bitmap into a fixed 1200-value vector of local edge sharpness over the centre of the
 * image. computeFeatures lays a grid over the middle two thirds in each direction. For each cell,
 * strongestEdge scans pixels every step for the largest colour jump to a right or lower neighbour,
 * divides that jump by the colour spread around that pixel plus a gain, then shifts and scales the
 * result. All of this reads the pixel array copied once in the constructor.
 */
package app.media4;

import android.graphics.Bitmap;

public abstract class ImageFeatureExtractor implements FloatValueSource {
    private final static float DEFAULT_IMAGE_FEATURE_GAIN = 57f;
    private int width, height;
    private int[] pixels;
    private int step;
    private float gain;

    public ImageFeatureExtractor(Bitmap bitmap, int step) {
        this(bitmap, step, DEFAULT_IMAGE_FEATURE_GAIN);
    }

    public ImageFeatureExtractor(Bitmap bitmap, int step, float initalGain) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.step = step;
        // The pixels are copied once as packed ARGB ints with row stride equal to width, so pixel
        // (x, y) is at y * width + x and the bitmap is not read again.
        pixels = new int[width * height];
        gain = initalGain;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    private float normalizeScore(float bestScore) {
        float scaleCorrection = 0.16424336f;
        float originMean = 0.77982056f;
        return (bestScore - originMean) / scaleCorrection;
    }

    /**
     * Scans the cell at stride step in both directions. A strict greater-than keeps the first
     * maximum in scan order; if no pixel beats 0, bestX and bestY stay (0, 0) even when that lies
     * outside the cell. With gain 57, maxDif 100 and spread 43: 100 / 100 * (1 + 57 / 255) =
     * 1.2235, which normalizes to about 2.70.
     */
    private float strongestEdge(int xMin, int xMax, int yMin, int yMax) {
        int maxDif = 0;
        int bestX = 0, bestY = 0;
        for (int y = yMin; y < yMax; y += step) {
            for (int x = xMin; x < xMax; x += step) {
                int dif = edgeStrength(x, y);
                if (dif > maxDif) {
                    maxDif = dif;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        float spread = colorSpread(bestX, bestY);
        return normalizeScore((float) ((float) maxDif / (gain + spread)
                * (1.0 + gain / 255.0f)));
    }

    /**
     * Compares only with the right and lower neighbours. On the last column or row the missing
     * neighbour counts as 0, so the other direction decides.
     */
    private int edgeStrength(int x, int y) {
        int mx = x + 1 < width ? pixelDistance(x, y, x + 1, y) : 0;
        int my = y + 1 < height ? pixelDistance(x, y, x, y + 1) : 0;
        return Math.max(mx, my);
    }

    /**
     * Range of each RGB channel over the window from -4 to +3 around (x, y), clipped to the image
     * and skipping the centre pixel; the result is the largest of the three ranges.
     */
    private int colorSpread(int x, int y) {
        int neighborhood = 4;
        int maxr = 0;
        int minr = Integer.MAX_VALUE;
        int maxg = 0;
        int ming = Integer.MAX_VALUE;
        int maxb = 0;
        int minb = Integer.MAX_VALUE;
        for (int steady = y - neighborhood; steady < y + neighborhood; steady++) {
            for (int swift = x - neighborhood; swift < x + neighborhood;
                 swift++) {
                if (swift >= 0 && swift < width && steady >= 0 && steady < height) {
                    if (swift == x && steady == y) continue;
                    int pixel = pixels[steady * width + swift];
                    int r = pixel >> 16 & 0xFF;
                    int g = pixel >> 8 & 0xFF;
                    int b = pixel & 0xFF;
                    if (r < minr) minr = r;
                    if (r > maxr) maxr = r;
                    if (g < ming) ming = g;
                    if (g > maxg) maxg = g;
                    if (b < minb) minb = b;
                    if (b > maxb) maxb = b;
                }
            }
        }
        return MathUtils.max(maxr - minr, maxg - ming, maxb - minb);
    }

    /**
     * Largest absolute difference among the red, green and blue channels, from 0 to 255; alpha is
     * ignored.
     */
    private int pixelDistance(int x0, int y0, int x1, int y1) {
        int pixel0 = pixels[y0 * width + x0];
        int pixel1 = pixels[y1 * width + x1];
        int r0 = pixel0 >> 16 & 0xFF;
        int g0 = pixel0 >> 8 & 0xFF;
        int b0 = pixel0 & 0xFF;
        int r1 = pixel1 >> 16 & 0xFF;
        int g1 = pixel1 >> 8 & 0xFF;
        int b1 = pixel1 & 0xFF;
        return MathUtils.max(Math.abs(r1 - r0), Math.abs(g1 - g0), Math.abs(b1
                - b0));
    }

    /**
     * Always returns 1200 values: a 40 by 30 grid for landscape and a 30 by 40 grid for portrait
     * or square images. For 1200x900: yMin starts at 900 / 6 = 150 and xMin at 1200 / 6 = 200, and
     * each cell is 2 * 900 / 90 = 20 by 2 * 1200 / 120 = 20 pixels, covering x 200 to 1000 and y
     * 150 to 750. When 2 * width is smaller than colDivider, integer division makes the cell width
     * 0 and every cell scores from maxDif 0.
     */
    protected float[] computeFeatures() {
        float[] fv = new float[1200];
        int columns = 40, rows = 30;
        if (width <= height) {
            columns = 30;
            rows = 40;
        }
        int sections = 3;
        int rowDivider = rows * sections;
        int colDivider = columns * sections;
        int yMin = height / (sections * 2);
        int yMax = yMin + 2 * height / rowDivider;
        int xMin, xMax;
        for (int y = 0; y < rows; y++) {
            xMin = width / (sections * 2);
            xMax = xMin + 2 * width / colDivider;
            for (int x = 0; x < columns; x++) {
                fv[y * columns + x] = strongestEdge(xMin, xMax, yMin, yMax);
                xMin = xMax;
                xMax += 2 * width / colDivider;
            }
            yMin = yMax;
            yMax += 2 * height / rowDivider;
        }
        return fv;
    }
}
