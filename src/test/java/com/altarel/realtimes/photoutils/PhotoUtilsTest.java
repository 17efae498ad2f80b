/*
 * Tests auto-adjust and smart crop on 64 by 16 grey bitmaps whose brightness rises linearly from
 * left to right. A narrow range is expected to be stretched in place to near black and white, and
 * a full range to be left alone. A 1.0 crop of the wide image is expected to shrink its width to
 * its height.
 */
package com.altarel.realtimes.photoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoUtilsTest {

    private static Bitmap gradient(int from, int to) {
        Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            // Integer interpolation gives column 0 exactly from and column 63 exactly to; for 100
            // to 150, column 32 gets 100 + 50*32/63 = 125.
            int v = from + (to - from) * x / 63;
            for (int y = 0; y < 16; y++) {
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        return bitmap;
    }

    @Test
    public void autoAdjustStretchesAFlatPhotoToTheFullRange() {
        Bitmap flat = gradient(100, 150);
        PhotoUtils utils = new PhotoUtils(flat);

        assertTrue(utils.autoAdjust().adjusted);
        // The delta of 8 allows that much slack in the stretched end values.
        assertEquals(0, Color.red(flat.getPixel(0, 0)), 8);
        assertEquals(255, Color.red(flat.getPixel(63, 0)), 8);
    }

    @Test
    public void fullRangePhotoNeedsNoAdjustment() {
        Bitmap full = gradient(0, 255);

        assertFalse(new PhotoUtils(full).calculateAutoAdjustParameters().adjusted);
        assertEquals(255, Color.red(full.getPixel(63, 0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void smartCropNarrowsAWidePhotoToTheRatio() {
        Rect crop = new PhotoUtils(gradient(0, 255)).smartCrop(1.0f, false);

        assertEquals(16, crop.width(), 1);
        assertEquals(16, crop.height());
    }
}
