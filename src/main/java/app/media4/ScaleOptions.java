/*
 * Carries a scale factor fixed at 1.2 by its constructor.
 */
package app.media4;

public class ScaleOptions {

    final float scale;

    public ScaleOptions() {
        scale = 1.2f;
    }

    public void apply(BitmapPixels sourceBitmap) {

    }
}
