/*
 * Builds intensity histograms from ARGB pixels, and regroups a histogram into fewer buckets as
 * fractions that sum to one.
 */
package app.media4;

import android.graphics.Color;

public class HistogramUtils {
    public static float[] normalizeBuckets(int[] intensityBuckets, int numOfBuckets) {
        float[] bucketsNormalized = new float[numOfBuckets];
        // Maps input index i to bucket i / ratio. Going from 256 to 16 buckets gives ratio 16, so
        // inputs 0 to 15 land in bucket 0.
        float ratio = (float) intensityBuckets.length / numOfBuckets;
        for (int i = 0; i < intensityBuckets.length; i++) {
            bucketsNormalized[(int) (i / ratio)] += intensityBuckets[i];
        }
        float sum = 0;
        for (int i = 0; i < numOfBuckets; i++) {
            sum += bucketsNormalized[i];
        }
        // If every input count is zero the sum is zero, and each bucket becomes NaN.
        for (int i = 0; i < numOfBuckets; i++) {
            bucketsNormalized[i] /= sum;
        }
        return bucketsNormalized;
    }

    public static int[] computeHistogram(int[] bitmapBuffer, int buckets, boolean monochrome) {
        int[] histogram = new int[buckets];

        int[] redSplit = new int[buckets];
        int[] greenSplit = new int[buckets];
        int[] blueSplit = new int[buckets];

        for (int pixel : bitmapBuffer) {
            int redValue = Color.red(pixel);
            int greenValue = Color.green(pixel);
            int blueValue = Color.blue(pixel);
            if (monochrome) {
                // The weights add to one, so a channel value of at most 255 keeps the bucket index
                // below buckets.
                float luminence = 0.299f * redValue + 0.587f * greenValue + 0.114f * blueValue;
                int bucket = (int) ((luminence / 256) * buckets);
                histogram[bucket] += 1;
            } else {
                redSplit[(int) ((float) redValue / 256 * buckets)] += 1;
                greenSplit[(int) ((float) greenValue / 256 * buckets)] += 1;
                blueSplit[(int) ((float) blueValue / 256 * buckets)] += 1;
            }
        }

        if (!monochrome) {
            for (int i = 0; i < buckets; i++) {
                // Colour mode stores the largest of the three channel counts per bucket, so the
                // totals can exceed the pixel count.
                histogram[i] = Math.max(redSplit[i], Math.max(greenSplit[i], blueSplit[i]));
            }
        }
        return histogram;

    }
}
