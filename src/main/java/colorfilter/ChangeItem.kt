package colorfilter

import android.graphics.Bitmap
import android.graphics.Color
import app.filter.ImageFilter
import com.gallavio.util.ClampUtils

/**
 * Sets the saturation of each pixel: 0 gives grey, 1 leaves the colours as they are.
 */
class ChangeItem(private val saturation: Float) : ImageFilter {

    override fun filter(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val p = pixels[i]
            val grey = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)
            pixels[i] = Color.argb(Color.alpha(p), mix(grey, Color.red(p)), mix(grey, Color.green(p)), mix(grey, Color.blue(p)))
        }
        // Writes into inputImage itself, so the bitmap must be mutable.
        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }

    private fun mix(grey: Float, channel: Int): Int =
        ClampUtils.clamp((grey + saturation * (channel - grey)).toInt(), 0, 255)
}
