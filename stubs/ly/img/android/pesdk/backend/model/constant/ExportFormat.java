// Stands in for the IMG.LY PhotoEditor SDK's ExportFormat (ly.img.android.pesdk.backend.model.constant), which is
// not served: the file format of an export.
package ly.img.android.pesdk.backend.model.constant;

public enum ExportFormat {
    AUTO(""), IMAGE_JPEG(".jpg"), IMAGE_PNG(".png"), VIDEO_MP4(".mp4");

    private final String fileExtension;

    ExportFormat(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /** The file name ending with its dot, empty for AUTO. */
    public String getFileExtension() {
        return fileExtension;
    }
}
