package app.media4;

import android.graphics.Bitmap;

/**
 * A bitmap's ARGB pixels, read once, to be changed in place and turned back into a bitmap.
 */
public class BitmapPixels {
    private final Bitmap bitmap;
    private final int[] pixels;

    public BitmapPixels(Bitmap bitmap) {
        this.bitmap = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int[] getPixels() {
        return pixels;
    }

    /**
     * @return a new bitmap of the same size holding the current pixels.
     */
    public Bitmap toBitmap() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
