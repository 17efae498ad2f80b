// Stands in for the IMG.LY SDK's ImageFileFormat (ly.img.android.pesdk.backend.decoder), which is not served: the file
// format of an image source, told from its MIME type.
package ly.img.android.pesdk.backend.decoder;

public enum ImageFileFormat {
    JPEG, PNG, GIF, WEBP, HEIC, UNSUPPORTED;

    public static ImageFileFormat fromMimeType(String mimeType) {
        if (mimeType == null) return UNSUPPORTED;
        switch (mimeType.toLowerCase()) {
            case "image/jpeg":
            case "image/jpg":
                return JPEG;
            case "image/png":
                return PNG;
            case "image/gif":
                return GIF;
            case "image/webp":
                return WEBP;
            case "image/heic":
            case "image/heif":
                return HEIC;
            default:
                return UNSUPPORTED;
        }
    }
}
