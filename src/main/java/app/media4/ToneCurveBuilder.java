/*
 * Turns pixel data into a 256-entry tone curve. The injected mapper reduces the pixels to 256
 * counts. HistogramUtils.normalizeBuckets reduces those counts to four values, and the four values
 * decide where the curve passes at inputs 64, 128 and 192. Empty bins at either end are cut off,
 * so the curve stays at 0 below them and jumps to 255 above them. updateCurve builds the curve
 * once and stores it in the public curve field.
 */
package app.media4;

public abstract class ToneCurveBuilder {

    protected final IntArrayMapper curveBuilder;

    public ToneCurveBuilder(IntArrayMapper curveMapper) {
        curveBuilder = curveMapper;
    }

    // Lowers the results whose control value lies above a quarter, in proportion
    // to how far above a quarter they are, so that the results sum to one.
    private void shrinkOverQuarter(float[] control, float[] result) {
        float total = 0;
        float maxDiff = 0;

        for (int i = 0; i < 4; i++) {
            if (control[i] > 0.25) {
                total += control[i];
                maxDiff += (control[i] - 0.25);
            } else {
                total += result[i];
            }
        }

        float sumsDif = total - 1.0f;
        for (int i = 0; i < 4; i++) {
            if (control[i] > 0.25) {
                result[i] = control[i] - (control[i] - 0.25f) / maxDiff * sumsDif;
            }
        }
    }

    private float[] buildCurve(float x1, float x2, float x3, int localMin, int localMax) {
        float[] resultCurve = new float[256];

        // Entries below localMin stay 0. Each segment is linear between switch points: with
        // localMin 4, entry 34 is 30/60 of x1, times 255, and entry 64 reaches x1 times 255.
        for (int i = localMin; i < 64; i++) resultCurve[i] = (0.0f + (i - localMin) / (64.0f - localMin) * (x1 - 0.0f)) * 255.0f;
        for (int i = 64; i < 128; i++) resultCurve[i] = Math.min(((i - 64) / 64.0f * (x2 - x1) + x1) * 255.0f, 255.0f);
        for (int i = 128; i < 192; i++) resultCurve[i] = Math.min(((i - 128) / 64.0f * (x3 - x2) + x2) * 255.0f, 255.0f);
        // The last segment divides by 64 minus the cut-off tail, so with localMax 255 entry 255
        // lies 63/64 of the way from x3 to 1, times 255; every entry above localMax is set to 255.
        for (int i = 192; i <= localMax; i++)
            resultCurve[i] = Math.min(((i - 192) / (64.0f - (255 - localMax)) * (1.0f - x3) + x3) * 255.0f, 255.0f);
        for (int i = localMax + 1; i <= 255; i++) resultCurve[i] = 255.0f;

        return resultCurve;
    }

    private float[] computeControlPoints(float[] scores) {
        // The bucket scores are pulled towards a quarter, clamped to
        // the range [0.2, 0.3] and rebalanced to sum to one before
        // being accumulated into the switch points
        float[] control = new float[4];
        float[] result = new float[4];

        // Pulls each score 40% of the way toward a quarter: a score of 0.5 becomes 0.4, and 0.1
        // becomes 0.16.
        control[0] = (scores[0] - 0.25f) * 0.6f + 0.25f;
        control[1] = (scores[1] - 0.25f) * 0.6f + 0.25f;
        control[2] = (scores[2] - 0.25f) * 0.6f + 0.25f;
        control[3] = (scores[3] - 0.25f) * 0.6f + 0.25f;


        float low = 0.2f, high = 0.3f;
        result[0] = Math.max(low, Math.min(high, control[0]));
        result[1] = Math.max(low, Math.min(high, control[1]));
        result[2] = Math.max(low, Math.min(high, control[2]));
        result[3] = Math.max(low, Math.min(high, control[3]));


        // Example: scores 0.5, 0.3, 0.1 and 0.1 give controls 0.4, 0.28, 0.16 and 0.16, which
        // clamp to 0.3, 0.28, 0.2 and 0.2, summing to 0.98. growUnderQuarter lifts the last two to
        // 0.21 each, so the switch points are 0, 0.3, 0.58, 0.79 and 1. A sum above one needs some
        // control above a quarter, and a sum below one needs some control below it, so the
        // helper's divisor is never zero.
        float sumRes = result[0] + result[1] + result[2] + result[3];
        if (sumRes > 1.0) {
            shrinkOverQuarter(control, result);
        } else if (sumRes < 1.0) {
            growUnderQuarter(control, result);
        }

        float[] mSwitch = new float[5];
        mSwitch[0] = 0.0f;
        mSwitch[1] = mSwitch[0] + result[0];
        mSwitch[2] = mSwitch[1] + result[1];
        mSwitch[3] = mSwitch[2] + result[2];
        mSwitch[4] = 1.0f;

        return mSwitch;
    }

    private float[] buildCurveFromHistogram(int[] hsv) {
        float[] normalizedBuckets = HistogramUtils.normalizeBuckets(hsv, 4);
        float[] mSwitch = computeControlPoints(normalizedBuckets);

        float localMin = 0;
        // The counts are ints, so comparing with 0.0005 tests for a count of at least 1. localMin
        // ends at the last empty bin before the first nonempty one: 0 if bin 0 is nonempty, and 19
        // if all of the first 20 bins are empty.
        for (int i = 0; i < 20; i++) {
            if (hsv[i] >= 0.0005f) {
                break;
            }
            localMin = i;
        }

        float localMax = 255;
        // Mirrors the scan above over bins 255 down to 236: localMax is the lowest bin of the
        // empty tail, 255 if bin 255 is nonempty, and 236 if all twenty are empty.
        for (int i = 255; i > 235; i--) {
            if (hsv[i] >= 0.0005f) {
                break;
            }
            localMax = i;
        }

        return buildCurve(mSwitch[1], mSwitch[2], mSwitch[3], Math.round(localMin), Math.round(localMax));
    }

    // Raises the results whose control value lies below a quarter, in proportion
    // to how far below a quarter they are, so that the results sum to one.
    private void growUnderQuarter(float[] control, float[] result) {
        float total = 0;
        float maxDiff = 0;
        for (int i = 0; i < 4; i++) {
            if (control[i] < 0.25) {
                total += control[i];
                maxDiff += (0.25 - control[i]);
            } else {
                total += result[i];
            }
        }

        float sumsDif = 1.0f - total;
        for (int i = 0; i < 4; i++) {
            if (control[i] < 0.25) {
                result[i] = control[i] + (0.25f - control[i]) / maxDiff * sumsDif;
            }
        }
    }

    public float[] curve;

    public void updateCurve(BitmapPixels pixels) {
        // Only the first call builds the curve; later calls leave it unchanged, even when given
        // different pixels.
        if (curve == null) {
            int[] hsv = pixels.getPixels();
            hsv = curveBuilder.map(256, hsv);
            curve = buildCurveFromHistogram(hsv);
        }

    }

}
