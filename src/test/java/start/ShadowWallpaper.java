package start;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service behind android.app.WallpaperManager: keeps the picture set for the lock
 * screen (FLAG_LOCK) and for the home screen (FLAG_SYSTEM). Robolectric 4.18.1's own shadow names
 * android.app.wallpaper.WallpaperDescription, which the SDK 35 runtime lacks.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {

    private static Bitmap lockScreen;
    private static Bitmap homeScreen;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            lockScreen = fullImage;
        }
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            homeScreen = fullImage;
        }
        return 1;
    }

    /** The picture on the lock screen, once one was set; else null. */
    static Bitmap lockScreen() {
        return lockScreen;
    }

    /** The picture on the home screen, once one was set; else null. */
    static Bitmap homeScreen() {
        return homeScreen;
    }
}
