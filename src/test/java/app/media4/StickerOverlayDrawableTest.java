/*
 * Renders a 40 by 10 sticker placed at the centre of an 800 by 600 photo. The sticker's centre
 * point is mapped through the renderer's matrix and must land at the photo's centre. Native
 * graphics mode is used, so real bitmaps are encoded and decoded.
 */
package app.media4;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.altarel.IMP.stickeredphotoeditor.OverlayRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.realtimes.Sticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StickerOverlayDrawableTest {

    /** A wide sticker (40x10) placed in the middle of an 800x600 photo is centred there. */
    @Test
    public void aWideStickerIsCentredWhereItIsPlaced() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The PNG is written to the cache directory first, because the sticker loads its image
            // from this path.
            Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StickerOverlay overlay = new StickerOverlay(new Sticker(1, "wide", "shapes", png.getPath()));
        overlay.setScaleX(0.25f);
        overlay.setScaleY(0.25f);
        // Positions 0.5 and 0.5 are relative to the content, so they mean its centre once the
        // content size is set.
        overlay.setX(0.5f);
        overlay.setY(0.5f);
        OverlayRenderer renderer = OverlayRenderer.create(RuntimeEnvironment.getApplication(), overlay);
        // The content size is set before the matrix is read, so it maps to 800 by 600 pixels.
        renderer.setContentSize(800, 600);
        // (20,5) is the centre of the sticker's 40 by 10 bitmap, in the sticker's own pixels.
        float[] centre = {20, 5};
        renderer.getMatrix().mapPoints(centre);
        // 400 and 300 are half of 800 and 600; half a pixel of error is allowed.
        assertEquals(400f, centre[0], 0.5f);
        assertEquals(300f, centre[1], 0.5f);
    }
}
