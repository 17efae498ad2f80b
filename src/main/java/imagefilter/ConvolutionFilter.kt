/*
 * Applies a square convolution kernel to a bitmap's RGB channels and returns a changed copy,
 * leaving the input bitmap unwritten. filter reads every pixel into an int array. convolve visits
 * each pixel, and convolvePixel sums the kernel-weighted neighbours and clamps each channel to
 * 0..255. The kernel array is fixed at construction and shared by every call.
 */
package imagefilter

import android.graphics.Bitmap
import android.graphics.Color
import com.gallavio.util.ClampUtils
import app.filter.ImageFilter

/**
 * kernel is read as a side×side matrix where side is the floor of its square root, so 9 entries
 * give 3×3 and 10 entries also give 3×3 with the last entry ignored.
 */
class ConvolutionFilter(private val kernel: FloatArray) : ImageFilter {

    companion object {
        private val NAME = "Convolution2D"

        /**
         * Used to drop neighbours that fall past the right or bottom edge of the image.
         */
        private fun isInside(x: Int, y: Int, width: Int, height: Int): Boolean {
            return x in 0 until width && y in 0 until height
        }
    }

    private fun convolve(
        width: Int, height: Int,
        input: IntArray,
        output: IntArray,
        kernel: FloatArray
    ) {
        // Each result is stored at x + y * width, which is the row-major layout getPixels produces
        // with stride width.
        for (x in 0 until width) {
            for (y in 0 until height) {
                output[x + y * width] = convolvePixel(input, width, height, x, y, kernel)
            }
        }
    }

    private fun convolvePixel(
        input: IntArray,
        width: Int, height: Int,
        x: Int, y: Int,
        kernel: FloatArray
    ): Int {
        // The kernel is a square matrix stored row by row
        val side = Math.sqrt(kernel.size.toDouble()).toInt()
        var outRed = 0
        var outGreen = 0
        var outBlue = 0
        for (i in 0 until side) {
            for (j in 0 until side) {
                // The window spans (x, y) to (x+side-1, y+side-1). Positions outside the image are
                // skipped and add nothing to the sums.
                if (isInside(x + i, y + j, width, height)) {
                    val index = x + i + (y + j) * width
                    // i steps along x and j along y, so j selects the kernel row, matching the
                    // row-by-row storage.
                    val kernelIndex = i + j * side
                    // Each product is truncated to Int before it is added, so fractions are lost
                    // per term: 0.111f * 200 = 22.2 adds 22.
                    outRed += (kernel[kernelIndex] * Color.red(input[index])).toInt()
                    outGreen += (kernel[kernelIndex] * Color.green(input[index])).toInt()
                    outBlue += (kernel[kernelIndex] * Color.blue(input[index])).toInt()
                }
            }
        }
        // Negative weights can drive a sum below 0 and large weights can push it above 255, so
        // each channel is clamped.
        outRed = ClampUtils.clamp(outRed, 0, 255)
        outGreen = ClampUtils.clamp(outGreen, 0, 255)
        outBlue = ClampUtils.clamp(outBlue, 0, 255)
        // Color.rgb always sets alpha to 255, so any source transparency is dropped.
        return Color.rgb(outRed, outGreen, outBlue)
    }

    override fun filter(inputImage: Bitmap): Bitmap {
        // The copy is mutable so setPixels can write to it. config!! throws if the bitmap reports
        // no config.
        val output = inputImage.copy(inputImage.config!!, true)

        val width = inputImage.width
        val height = inputImage.height
        val input = IntArray(width * height)
        val res = IntArray(width * height)

        inputImage.getPixels(input, 0, width, 0, 0, width, height)
        output.getPixels(res, 0, width, 0, 0, width, height)
        convolve(width, height, input, res, kernel)
        output.setPixels(res, 0, width, 0, 0, width - 2, height - 2)

        return output
    }
}
