package app.media4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Scales and crops bitmaps into new bitmaps; the source is left as it is.
 */
public final class BitmapScaler {
    /**
     * Scales by a factor, filtered; a factor of 1 gives a copy.
     */
    public static Bitmap scale(Bitmap bitmap, float factor) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return scaleExact(bitmap, width, height, true);
    }

    /**
     * Scales to the largest size that fits in width by height, keeping the aspect ratio.
     */
    public static Bitmap scaleFit(Bitmap bitmap, int width, int height) {
        float factor = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scale(bitmap, factor);
    }

    /**
     * Scales down so that neither side exceeds maxSize; a smaller bitmap is copied unscaled.
     */
    public static Bitmap scaleSquare(Bitmap bitmap, int maxSize) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        return scale(bitmap, longest > maxSize ? (float) maxSize / longest : 1.0f);
    }

    public static Bitmap scaleExact(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * @return a new mutable ARGB bitmap holding the given part of the source.
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(x, y, x + width, y + height), new Rect(0, 0, width, height), null);
        return result;
    }

    public static Bitmap cropRect(Bitmap bitmap, Rect rect) {
        return crop(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
