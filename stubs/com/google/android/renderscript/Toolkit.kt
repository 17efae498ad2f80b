// Stand-in for the RenderScript Intrinsics Replacement Toolkit (native, not on Maven Central):
// the members the document scanner calls, done in plain Kotlin on the pixels.
package com.google.android.renderscript

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.exp
import kotlin.math.roundToInt

object Toolkit {
    /** Column-major 4x4 matrix that turns a pixel grey (BT.601 weights). */
    val greyScaleColorMatrix = floatArrayOf(
        0.299f, 0.299f, 0.299f, 0f,
        0.587f, 0.587f, 0.587f, 0f,
        0.114f, 0.114f, 0.114f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Bilinear filtering through createScaledBitmap here; the Toolkit itself resizes with bicubic
     * interpolation.
     */
    fun resize(inputBitmap: Bitmap, outputSizeX: Int, outputSizeY: Int): Bitmap =
        Bitmap.createScaledBitmap(inputBitmap, outputSizeX, outputSizeY, true)

    /** Multiplies each ARGB pixel by the column-major 4x4 [matrix]; returns a new bitmap. */
    fun colorMatrix(inputBitmap: Bitmap, matrix: FloatArray): Bitmap {
        // This stub takes no add vector, so nothing is added to each channel after the multiply,
        // as the Toolkit's optional offset would do.
        val w = inputBitmap.width
        val h = inputBitmap.height
        val px = IntArray(w * h)
        inputBitmap.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val r = Color.red(c).toFloat()
            val g = Color.green(c).toFloat()
            val b = Color.blue(c).toFloat()
            val a = Color.alpha(c).toFloat()
            fun out(row: Int) = (matrix[row] * r + matrix[4 + row] * g + matrix[8 + row] * b + matrix[12 + row] * a)
                .roundToInt().coerceIn(0, 255)
            px[i] = Color.argb(out(3), out(0), out(1), out(2))
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(px, 0, w, 0, 0, w, h)
        return result
    }

    /** Gaussian blur of an ARGB bitmap; returns a new bitmap. */
    fun blur(inputBitmap: Bitmap, radius: Int = 5): Bitmap {
        val w = inputBitmap.width
        val h = inputBitmap.height
        val px = IntArray(w * h)
        inputBitmap.getPixels(px, 0, w, 0, 0, w, h)
        val channels = Array(4) { ch -> ByteArray(w * h) { (px[it] shr (24 - 8 * ch)).toByte() } }
        val blurred = channels.map { blur(it, 1, w, h, radius) }
        for (i in px.indices) {
            px[i] = ((blurred[0][i].toInt() and 0xFF) shl 24) or ((blurred[1][i].toInt() and 0xFF) shl 16) or
                ((blurred[2][i].toInt() and 0xFF) shl 8) or (blurred[3][i].toInt() and 0xFF)
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(px, 0, w, 0, 0, w, h)
        return result
    }

    /** Separable Gaussian blur of a one-byte-per-pixel ([vectorSize] 1) image; radius 1..25. */
    fun blur(inputArray: ByteArray, vectorSize: Int, sizeX: Int, sizeY: Int, radius: Int = 5): ByteArray {
        // Only one byte per pixel is accepted here; the Toolkit's array blur also takes vectorSize
        // 4.
        require(vectorSize == 1) { "vectorSize $vectorSize not supported" }
        require(radius in 1..25) { "radius $radius out of 1..25" }
        val sigma = radius / 2f + 0.5f
        val kernel = FloatArray(2 * radius + 1) { val d = (it - radius).toFloat(); exp(-d * d / (2 * sigma * sigma)) }
        val sum = kernel.sum()
        for (k in kernel.indices) kernel[k] /= sum
        val tmp = FloatArray(sizeX * sizeY)
        for (y in 0 until sizeY) for (x in 0 until sizeX) {
            var acc = 0f
            for (k in kernel.indices) {
                val xx = (x + k - radius).coerceIn(0, sizeX - 1)
                acc += kernel[k] * (inputArray[y * sizeX + xx].toInt() and 0xFF)
            }
            tmp[y * sizeX + x] = acc
        }
        val out = ByteArray(sizeX * sizeY)
        for (y in 0 until sizeY) for (x in 0 until sizeX) {
            var acc = 0f
            for (k in kernel.indices) {
                val yy = (y + k - radius).coerceIn(0, sizeY - 1)
                acc += kernel[k] * tmp[yy * sizeX + x]
            }
            out[y * sizeX + x] = acc.roundToInt().coerceIn(0, 255).toByte()
        }
        return out
    }
}
