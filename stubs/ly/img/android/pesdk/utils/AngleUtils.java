// Stands in for an angle helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served.
package ly.img.android.pesdk.utils;

public final class AngleUtils {
    private AngleUtils() {}

    /** The angle in degrees brought into [0, 360). */
    public static float normalizeDegrees(float degrees) {
        float a = degrees % 360f;
        return a < 0 ? a + 360f : a;
    }
}
