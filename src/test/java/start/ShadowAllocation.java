package start;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native memory of android.renderscript.Allocation, which Robolectric's runtime lacks (its copies do
 * nothing): an allocation made from a bitmap reads that bitmap's pixels, bytes copied in are kept (RGBA, as
 * RenderScript lays them out) and are written to the bitmap an allocation is copied to.
 */
@Implements(Allocation.class)
public class ShadowAllocation {

    @RealObject private Allocation real;
    private byte[] data;

    @Implementation
    protected void copyFrom(byte[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyTo(byte[] d) {
        if (data != null) {
            System.arraycopy(data, 0, d, 0, Math.min(d.length, data.length));
            return;
        }
        Bitmap bitmap = bitmap();
        if (bitmap == null) return;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length && i * 4 + 3 < d.length; i++) {
            d[i * 4] = (byte) (pixels[i] >> 16);
            d[i * 4 + 1] = (byte) (pixels[i] >> 8);
            d[i * 4 + 2] = (byte) pixels[i];
            d[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        if (data == null) return;
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        for (int i = 0; i < pixels.length && i * 4 + 3 < data.length; i++) {
            pixels[i] = (data[i * 4 + 3] & 0xFF) << 24 | (data[i * 4] & 0xFF) << 16 | (data[i * 4 + 1] & 0xFF) << 8 | data[i * 4 + 2] & 0xFF;
        }
        b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    /** The bitmap the allocation was made from, if any. */
    private Bitmap bitmap() {
        try {
            java.lang.reflect.Field field = Allocation.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            return (Bitmap) field.get(real);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
