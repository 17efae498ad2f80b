// Stands in for an angle helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served; its short name
// is the one the callers use.
package ly.img.android.pesdk.utils;

public final class r_2 {
    private r_2() {}

    /** The angle in degrees brought into [0, 360). */
    public static float j(float degrees) {
        float a = degrees % 360f;
        return a < 0 ? a + 360f : a;
    }
}
