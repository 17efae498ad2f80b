package app.scanner

import android.graphics.Bitmap
import com.google.android.renderscript.Toolkit

object SaturationFilter {

    fun applySaturation(inputBitmap: Bitmap, saturationLevel: Float, brightness: Float): Bitmap {
        // Use saturation to adjust matrix, also handle brightness
        val inverse = 1 - saturationLevel
        // These weights sum to 1. Saturation 1 gives the identity, scaled by brightness.
        // Saturation 0 gives grayscale.
        val red = 0.213f * inverse
        val green = 0.715f * inverse
        val blue = inverse * 0.072f
        val colorFilterMatrix = floatArrayOf(
            (red + saturationLevel) * brightness, green, blue, 0f,
            red, (green + saturationLevel) * brightness, blue, 0f,
            red, green, (blue + saturationLevel) * brightness, 0f,
            0f, 0f, 0f, 1f
        )

        // Use Android supplied Renderscript-like toolkit for image processing
        return Toolkit.colorMatrix(inputBitmap, colorFilterMatrix)
    }
}
