/*
 * Classifies media items as screenshots by a case-insensitive "screenshot_" file name prefix.
 * Items from the "ios_camera" source also count when their persistent ID starts with "iosimg" or
 * their extension is png.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

public class ScreenshotDetector {

    private static boolean isScreenshotName(MediaItem item) {
        String name = item.getFileName();
        return name != null && name.toLowerCase().startsWith("screenshot_");
    }

    private static boolean isIosCameraImage(MediaItem item) {
        if ("ios_camera".equals(item.getAssetSource())) {
            if (item.getGlobalPersistentID().startsWith("iosimg"))
                return true;

            if ("png".equals(PathUtils.getExtension(item.getFileName())))
                return true;
        }
        return false;
    }

    public static boolean isScreenshot(MediaItem item) {
        return isScreenshotName(item) || isIosCameraImage(item);
    }
}
