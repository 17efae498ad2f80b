/*
 * Downloads an image into memory and decodes it, and resizes bitmaps to a target width while
 * keeping the aspect ratio. Both methods log failures through AppLogger instead of throwing. A
 * failed download yields null and a failed scale yields the untouched source.
 */
package com.gallavio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.gallavio.client.source.ScaleFactor
import com.gallavio.sapisync.source.util.Downloader

import java.io.ByteArrayOutputStream

object BitmapUtils {

    /**
     * Blocking call that buffers the whole response in memory before decoding. It returns null
     * when the download throws or when BitmapFactory cannot decode the bytes.
     */
    fun downloadBitmap(url: String): Bitmap? {
        val downloader = Downloader()
        ByteArrayOutputStream().use { output ->
            try {
                downloader.download(url, output)
                val bytes = output.toByteArray()
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                AppLogger.errorWithCause("BitmapUtils", { "Error downloading the image" }, e)
            }
        }
        return null
    }


    fun scaleBitmap(source: Bitmap, requiredWidth: Int, recycleSource: Boolean): Bitmap {
        try {
            val aspectRatio: Float = if (source.width != 0 && source.height != 0) {
                ScaleFactor.clampedRatio(source.width, source.height)
            } else {
                ScaleFactor.unityRatio() // Avoid 0 / 0 division
            }
            val scaledBitmap = Bitmap.createScaledBitmap(
                source,
                requiredWidth,
                (if (aspectRatio > 0) (requiredWidth / aspectRatio).toDouble() else requiredWidth.toDouble()).toInt(),
                false
            )
            // createScaledBitmap can return the source itself when the size is unchanged, so
            // recycling is skipped then to keep the returned bitmap usable.
            if (scaledBitmap != source && recycleSource) {
                source.recycle()
            }
            return scaledBitmap
        } catch (e: Exception) {
            AppLogger.errorWithCause("BitmapUtils", { "Error in bitmap scaling" }, e)
        }

        // Return the original image if the scaling fails
        return source
    }
}
