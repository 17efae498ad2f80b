// Stands in for the IMG.LY PhotoEditor SDK's ExportFormat (ly.img.android.pesdk.backend.model.constant), which is
// not served: the file format of an export.
package ly.img.android.pesdk.backend.model.constant;

public enum ExportFormat {
    AUTO, IMAGE_JPEG, IMAGE_PNG, VIDEO_MP4
}
