/*
 * Maps values between two ranges piecewise linearly, sending each range's start, mid and end to
 * the other range's, so the lower and upper halves can stretch by different amounts.
 */
package app.media4;

public final class FloatRange {

    public final float start, end, mid;

    public FloatRange(float start, float end) {
        if (start >= end) {
            throw new IllegalArgumentException("Range: Invalid range");
        }
        this.start = start;
        this.end = end;
        this.mid = start + (end - start) / 2f;
    }

    public FloatRange(float start, float end, float mid) {
        if (start >= end || mid < start || mid > end) {
            throw new IllegalArgumentException("Range: Invalid range");
        }
        this.start = start;
        this.end = end;
        this.mid = mid;
    }

    public float getMid() {
        return mid;
    }

    /**
     * Example: with start 0, mid 2 and end 10, value 1 gives 0.25 and value 6 gives
     * (6-2)/8*0.5+0.5 = 0.75; values outside the range give fractions below 0 or above 1.
     */
    float toFraction(float value) {
        float fraction;
        if (value < mid) {
            fraction = (value - start) / (mid - start) * 0.5f;
        } else {
            fraction = (value - mid) / (end - mid) * 0.5f + 0.5f;
        }
        return fraction;
    }

    public float mapTo(float value, FloatRange mappedRange) {
        float fraction = toFraction(value);
        return mappedRange.fromFraction(fraction);
    }

    /**
     * Inverse of toFraction: with start 0, mid 50 and end 100, a fraction of 0.75 gives 75.
     */
    float fromFraction(float fraction) {
        float result;
        if (fraction <= 0.5f) {
            result = start + (fraction / 0.5f) * (mid - start);
        } else {
            result = mid + ((fraction - 0.5f) / 0.5f) * (end - mid);
        }
        return result;
    }
}
