package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Robolectric's legacy Canvas draws only ARGB_8888 bitmaps (its pixel copy takes their int pixels): a bitmap of another
 * configuration, such as the RGB_565 pictures the story SDK hashes (app.media4.ImageHasher), is drawn from its
 * pixels in an ARGB_8888 bitmap. Everything else is Robolectric's legacy Canvas.
 */
@Implements(Canvas.class)
public class ShadowOpaqueBitmapCanvas extends ShadowLegacyCanvas {

    @Implementation
    @Override
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        super.drawBitmap(bitmap, left, top, paint);
    }
}
