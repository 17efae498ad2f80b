// Stands in for the IMG.LY PhotoEditor SDK's AppContext (ly.img.android), which is not served: the SDK's holder
// of the application context, taken from the running application.
package ly.img.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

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
}
