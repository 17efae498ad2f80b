// Stands in for the colour matrix helper of the IMG.LY SDK (ly.img.android.pesdk.utils), which is not served; its
// names say which matrix they build. Each adjustment value is 0 for "unchanged".
package ly.img.android.pesdk.utils;

import android.graphics.ColorMatrix;

public final class ColorMatrixUtils {
    private ColorMatrixUtils() {}

    /** Hue rotation by value * 180 degrees. */
    public static ColorMatrix hueMatrix(float value) {
        double angle = Math.toRadians(value * 180f);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[]{
            lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
            lr + cos * (-lr) + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * (-lb) + sin * (-0.283f), 0, 0,
            lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
            0, 0, 0, 1, 0});
    }

    /** Contrast: colours scaled by 1 + value around the middle grey. */
    public static ColorMatrix contrastMatrix(float value) {
        float scale = 1f + value;
        float translate = (1f - scale) * 127.5f;
        return new ColorMatrix(new float[]{
            scale, 0, 0, 0, translate,
            0, scale, 0, 0, translate,
            0, 0, scale, 0, translate,
            0, 0, 0, 1, 0});
    }

    /** Brightness: value * 255 added to each colour. */
    public static ColorMatrix brightnessMatrix(float value) {
        float add = value * 255f;
        return new ColorMatrix(new float[]{
            1, 0, 0, 0, add,
            0, 1, 0, 0, add,
            0, 0, 1, 0, add,
            0, 0, 0, 1, 0});
    }

    /** Saturation 1 + value (0 is grey). */
    public static ColorMatrix saturationMatrix(float value) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(1f + value);
        return m;
    }
}
