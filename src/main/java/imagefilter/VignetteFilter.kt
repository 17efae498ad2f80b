/*
 * Darkens a bitmap toward its borders by scaling each pixel's RGB by a factor that is largest at
 * the centre and falls to zero at the edges. The pixels are written back into the same bitmap that
 * was passed in, and that bitmap is returned. strength is the exponent that shapes the falloff.
 */
package imagefilter

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.ClampUtils
import app.filter.ImageFilter

class VignetteFilter(private val strength: Double) : ImageFilter {

    companion object {
        private val NAME = "Vignette"
    }

    private fun applyVignette(input: IntArray, width: Int, height: Int) {
        for (x in 0 until width) {
            for (y in 0 until height) {
                val a = x.toDouble() / width
                val b = y.toDouble() / height
                // At the centre a = b = 0.5, so c = 0.25 * 0.25 * 15 = 0.9375. At x = 0 or y = 0,
                // c is 0.
                val c = a * (1 - a) * (b * (1 - b)) * 15
                // With strength 1, d equals c. With strength 2, the centre gives 0.9375² ≈ 0.879.
                // Math.pow(0, 0) is 1, so strength 0 leaves every pixel unscaled.
                val d = Math.pow(c, strength).toFloat()
                val index = y * width + x
                var outRed = d * Color.red(input[index])
                var outGreen = d * Color.green(input[index])
                var outBlue = d * Color.blue(input[index])
                // The channels are clamped to 0..255 before Color.rgb, which also forces alpha to
                // 255.
                outRed = ClampUtils.clamp(outRed.toInt(), 0, 255).toFloat()
                outGreen = ClampUtils.clamp(outGreen.toInt(), 0, 255).toFloat()
                outBlue = ClampUtils.clamp(outBlue.toInt(), 0, 255).toFloat()
                input[index] = Color.rgb(outRed.toInt(), outGreen.toInt(), outBlue.toInt())
            }
        }
    }

    override fun filter(inputImage: Bitmap): Bitmap {
        val width = inputImage.width
        val height = inputImage.height
        val input = IntArray(width * height)
        inputImage.getPixels(input, 0, width, 0, 0, width, height)
        applyVignette(input, width, height)
        // setPixels writes into the caller's bitmap, so inputImage must be mutable or Bitmap
        // throws IllegalStateException.
        inputImage.setPixels(input, 0, width, 0, 0, width, height)
        return inputImage
    }
}
