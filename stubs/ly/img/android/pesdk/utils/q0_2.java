// Stands in for the snapping helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served; its short
// names are the ones the callers use: a value is pulled to the nearest snap point within a range.
package ly.img.android.pesdk.utils;

public final class q0_2 {
    private q0_2() {}

    /** The angle in degrees that a range of snapRange pixels spans at pointDistance pixels from the centre. */
    public static float a(float pointDistance, float snapRange) {
        return (float) Math.toDegrees(Math.atan2(snapRange, pointDistance));
    }

    /** The nearest of points within range of value, else value; flags[0] tells whether it snapped. */
    public static float e(float value, float[] points, float range, boolean inclusive, boolean[] flags) {
        float result = h(value, points, range, inclusive);
        if (flags != null && flags.length > 0) flags[0] = result != value || contains(points, value);
        return result;
    }

    /** Snaps value, as {@link #h}. */
    public static float f(float value, float[] points, float range, boolean inclusive) {
        return h(value, points, range, inclusive);
    }

    /** The nearest of points within range of value (range itself counted when inclusive), else value. */
    public static float h(float value, float[] points, float range, boolean inclusive) {
        float best = value;
        float bestDistance = Float.MAX_VALUE;
        for (float point : points) {
            float distance = Math.abs(point - value);
            boolean inRange = inclusive ? distance <= range : distance < range;
            if (inRange && distance < bestDistance) {
                best = point;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean contains(float[] points, float value) {
        for (float point : points) if (point == value) return true;
        return false;
    }
}
