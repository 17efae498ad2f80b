// Stands in for the IMG.LY PhotoEditor SDK's MathUtils (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

public final class MathUtils {
    private MathUtils() {}

    public static double limit(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The value held between min and max. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clampToRange(float value, float min, float max) {
        return clamp(value, min, max);
    }

    /** The value held between min and max. */
    public static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static double clampToRange(double value, double min, double max) {
        return clamp(value, min, max);
    }

    /** The value held between min and max. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampToRange(int value, int min, int max) {
        return clamp(value, min, max);
    }

    /** The value held between min and max. */
    public static long clamp(long value, long min, long max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static long clampToRange(long value, long min, long max) {
        return clamp(value, min, max);
    }
}
