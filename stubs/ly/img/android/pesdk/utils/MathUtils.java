// Stands in for the IMG.LY PhotoEditor SDK's MathUtils (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

public final class MathUtils {
    private MathUtils() {}

    public static double limit(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
