// Stands in for a helper of the IMG.LY SDK (ly.img.android), which is not served; its short name is the one the
// callers use: the app's resources.
package ly.img.android;

import android.content.res.Resources;

public final class c_2 {
    private c_2() {}

    public static Resources c() {
        return AppContext.getAppResources();
    }
}
