// Stands in for the IMG.LY PhotoEditor SDK's DefaultImageSources (ly.img.android), which is not served: the
// drawable ids of its built-in images.
package ly.img.android;

import com.ethiotelecom.androidsync.R;

public final class DefaultImageSources {
    private DefaultImageSources() {}

    /** Drawn when an image can't be decoded. */
    public static final int fallbackImage = R.drawable.imgly_image_none;

    /** The empty image of the "no overlay" entry. */
    public static final int NONE = R.drawable.imgly_image_none;

    /** Shown in place of a source that can't be read. */
    public static final int BROKEN_OR_MISSING_FILE = R.drawable.imgly_image_none;
}
