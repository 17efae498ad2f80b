// Stands in for the IMG.LY SDK's BitmapPool (ly.img.android.pesdk.utils), which is not served: hands out bitmaps
// of a size and config, reusing one given back that matches.
package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class BitmapPool {
    private static final BitmapPool INSTANCE = new BitmapPool();
    private final List<Bitmap> free = new ArrayList<>();

    private BitmapPool() {}

    public static BitmapPool getInstance() {
        return INSTANCE;
    }

    /** A cleared bitmap of this size and config. */
    public synchronized Bitmap obtain(int width, int height, Bitmap.Config config) {
        for (int i = 0; i < free.size(); i++) {
            Bitmap b = free.get(i);
            if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                free.remove(i);
                b.eraseColor(0);
                return b;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** Gives a bitmap back for reuse. */
    public synchronized void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) free.add(bitmap);
    }
}
