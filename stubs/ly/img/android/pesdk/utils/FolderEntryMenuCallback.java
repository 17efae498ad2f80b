// Stands in for the IMG.LY PhotoEditor SDK's helper that BitmapUtils names FolderEntryMenuCallback (ly.img.android.pesdk.utils),
// which is not served: the rotation, in degrees, that a picture's stream asks for in its Exif orientation.
package ly.img.android.pesdk.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class FolderEntryMenuCallback {
    private FolderEntryMenuCallback() {
    }

    public static int getStreamInfo(InputStream stream) {
        try {
            return new ExifInterface(stream).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
