// Stands in for the IMG.LY PhotoEditor SDK's ExifModeCopyAll (ly.img.android.pesdk.backend.exif.modes), which is
// not served: the export keeps all Exif data of the source.
package ly.img.android.pesdk.backend.exif.modes;

public class ExifModeCopyAll extends ExifMode {
    @Override
    protected String[] copiedTags() {
        return COMMON_TAGS;
    }
}
