// Stands in for the IMG.LY SDK's ImageFileFormat (ly.img.android.pesdk.backend.decoder), which is not served: the file
// format of an image source, told from its MIME type.
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat {
    JPEG, PNG, GIF, WEBP, HEIC, UNSUPPORTED;

    companion object {
        @JvmStatic
        fun fromMimeType(mimeType: String?): ImageFileFormat = when (mimeType?.lowercase()) {
            "image/jpeg", "image/jpg" -> JPEG
            "image/png" -> PNG
            "image/gif" -> GIF
            "image/webp" -> WEBP
            "image/heic", "image/heif" -> HEIC
            else -> UNSUPPORTED
        }
    }
}
