// Stands in for the snapping helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served:
// a value is pulled to the nearest snap point within a range.
package ly.img.android.pesdk.utils;

public final class SnapUtils {
    private SnapUtils() {}

    /** The angle in degrees that a range of snapRange pixels spans at pointDistance pixels from the centre. */
    public static float angleOfRange(float pointDistance, float snapRange) {
        return (float) Math.toDegrees(Math.atan2(snapRange, pointDistance));
    }

    /** The nearest of points within range of value, else value; flags[0] tells whether it snapped. */
    public static float snap(float value, float[] points, float range, boolean inclusive, boolean[] flags) {
        float result = nearestInRange(value, points, range, inclusive);
        if (flags != null && flags.length > 0) flags[0] = result != value || contains(points, value);
        return result;
    }

    /** Snaps value, as {@link #nearestInRange}. */
    public static float snap(float value, float[] points, float range, boolean inclusive) {
        return nearestInRange(value, points, range, inclusive);
    }

    /** The nearest of points within range of value (range itself counted when inclusive), else value. */
    public static float nearestInRange(float value, float[] points, float range, boolean inclusive) {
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
