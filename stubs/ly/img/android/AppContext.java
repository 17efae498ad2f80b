// Stands in for the IMG.LY PhotoEditor SDK's AppContext (ly.img.android), which is not served: the SDK's holder
// of the application context, taken from the running application.
package ly.img.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public final class AppContext {
    private static Context context;

    private AppContext() {}

    public static synchronized Context getAppContext() {
        if (context == null) {
            try {
                context = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application context", e);
            }
        }
        return context;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Resources getAppResource() {
        return getAppResources();
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    /** A bitmap of [rect]'s size with [bitmap] drawn scaled into it, shifted by the offsets. */
    public static Bitmap fitBitmap(Bitmap bitmap, RectF rect, float offsetX, float offsetY) {
        int width = Math.max(1, Math.round(rect.width()));
        int height = Math.max(1, Math.round(rect.height()));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, null, new RectF(offsetX, offsetY, offsetX + width, offsetY + height), null);
        return result;
    }
}
