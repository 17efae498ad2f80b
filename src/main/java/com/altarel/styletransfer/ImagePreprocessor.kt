/*
 * Turns a bitmap into model input: resize scales it to a square, and toNormalizedBuffer packs its
 * RGB values as normalized floats into a direct buffer.
 */
package com.altarel.styletransfer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ImagePreprocessor {
    companion object {
        fun resize(input: Bitmap, size: Int): Bitmap {
            // Returns the same instance when no scaling is needed, so the result may be the
            // caller's own bitmap.
            if (input.width == size && input.height == size) {
                return input
            }
            val cropped = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(cropped)
            // Each axis scales separately, so aspect ratio is not kept: resizing a 400x200 bitmap
            // to 256 scales x by 0.64 and y by 1.28.
            val matrix = Matrix().apply { postScale(size / input.width.toFloat(), size / input.height.toFloat()) }
            canvas.drawBitmap(input, matrix, null)
            return cropped
        }

        fun toNormalizedBuffer(bitmap: Bitmap, normMean: Float = 0f, normStd: Float = 255f): ByteBuffer {
            val batchNum = 1
            val pixelSize = 3
            // Uses 4 bytes per float for each of 3 channels, so a 256x256 bitmap needs 786432
            // bytes.
            val byteBuffer = ByteBuffer.allocateDirect(batchNum * Float.SIZE_BYTES * bitmap.width * bitmap.height * pixelSize)
            byteBuffer.order(ByteOrder.nativeOrder())
            byteBuffer.rewind()

            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            var pixel = 0
            for (y in 0 until bitmap.height) {
                for (x in 0 until bitmap.width) {
                    val value = pixels[pixel++]

                    // Writes R, G, B for each pixel in row-major order and drops alpha; the
                    // default arguments map 0..255 to 0..1.
                    byteBuffer.putFloat(((value shr 16 and 0xFF) - normMean) / normStd)
                    byteBuffer.putFloat(((value shr 8 and 0xFF) - normMean) / normStd)
                    byteBuffer.putFloat(((value and 0xFF) - normMean) / normStd)
                }
            }
            byteBuffer.rewind()
            return byteBuffer
        }
    }
}
