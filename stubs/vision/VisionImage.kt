// Stand-in for ML Kit's input image (served by Maven Central but not wired in yet); see ocr/TextRecognizers.kt.
package vision

import android.graphics.Bitmap

class VisionImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = if (rotationDegrees % 180 == 0) bitmap.width else bitmap.height
    val height: Int get() = if (rotationDegrees % 180 == 0) bitmap.height else bitmap.width

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): VisionImage {
            require(rotationDegrees % 90 == 0) { "Invalid rotation: $rotationDegrees" }
            return VisionImage(bitmap, rotationDegrees)
        }
    }
}
