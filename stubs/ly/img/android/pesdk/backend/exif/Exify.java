// Stands in for the IMG.LY SDK's Exify (ly.img.android.pesdk.backend.exif), which is not served: the Exif tags an export
// sets, by their ExifInterface names.
package ly.img.android.pesdk.backend.exif;

import androidx.exifinterface.media.ExifInterface;

public final class Exify {
    private Exify() {}

    public enum TAG {
        ORIENTATION(ExifInterface.TAG_ORIENTATION);

        public final String exifName;

        TAG(String exifName) {
            this.exifName = exifName;
        }
    }
}
