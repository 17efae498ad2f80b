// Stands in for the IMG.LY SDK's ImgLySdk (ly.img.android), which is not served: its access to the app context.
package ly.img.android;

import android.content.Context;

public final class ImgLySdk {
    private ImgLySdk() {}

    public static Context getContext() {
        return AppContext.getAppContext();
    }
}
