package colorfilter

import android.graphics.Bitmap
import android.graphics.Color
import app.filter.ImageFilter

/**
 * Tints the picture with the colour (red, green, blue) times alpha, blended in screen mode: black
 * takes the tint, white stays white.
 */
class ChannelMixFilter(
    private val alpha: Int,
    private val red: Float,
    private val green: Float,
    private val blue: Float
) : ImageFilter {

    override fun filter(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val pixels = IntArray(width * height)
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height)
        val tintRed = (alpha * red).toInt()
        val tintGreen = (alpha * green).toInt()
        val tintBlue = (alpha * blue).toInt()
        for (i in pixels.indices) {
            val p = pixels[i]
            pixels[i] = Color.argb(
                Color.alpha(p),
                screen(Color.red(p), tintRed),
                screen(Color.green(p), tintGreen),
                screen(Color.blue(p), tintBlue)
            )
        }
        // Writes into inputImage itself, so the bitmap must be mutable.
        inputImage.setPixels(pixels, 0, width, 0, 0, width, height)
        return inputImage
    }

    private fun screen(channel: Int, tint: Int): Int = 255 - (255 - channel) * (255 - tint) / 255
}
