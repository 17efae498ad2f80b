/*
 * Decodes image URIs into bitmaps whose sides are capped by a limit derived from the app's memory
 * class, and writes bitmaps out as JPEG files. getMaxDecodeSize picks the limit: loadBitmap uses a
 * fifth of it for thumbnails and loadBitmapWithConfig uses all of it. On API 28 and up, both go
 * through decodeWithImageDecoder, whose header callback onHeaderDecoded picks a power-of-two
 * sample size. Below API 28, decodeScaled does a bounds pass, a sampled decode and an EXIF
 * rotation, opening the URI three times. Both load paths catch every Throwable and return null.
 */
package app.scanner

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    /**
     * Finds maximum size of bitmap allowed by system
     */
    fun getMaxDecodeSize(context: Context): Int {

        /**
         * Find memory class size allocated for the app
         */
        val memoryClass = try {
            // The cast is nullable and the call sits inside try, so a missing service or any
            // exception gives a memory class of 0. A class of 0 selects the smallest limit in
            // either branch below.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            am?.memoryClass ?: 0
        } catch (e: Exception) {
            0
        }

        // Memory class is in megabytes. Below API 26 there are only two limits: under 128 gives
        // 2048, and anything else gives 4096. From API 26 on, a class of 256, for example, falls
        // in 192..383 and gives 5120.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if ((memoryClass < 128)) 2048 else 4096
        } else {
            // Bucket by memory class with conservative caps
            //  <32 MB   -> 1536
            // 32–64 MB  -> 2048
            // 64–128 MB -> 3072
            // 128–192   -> 4096
            // 192–384   -> 5120
            // >=384     -> 8192
            when (memoryClass) {
                in 0..31   -> 1536
                in 32..63  -> 2048
                in 64..127 -> 3072
                in 128..191-> 4096
                in 192..383-> 5120
                else       -> 8192
            }
        }
    }

    /**
     * Decode bitmap so that we do not run out of memory or slow down things by decoding too large
     * image files
     */
    fun decodeScaled(resolver: ContentResolver, uri: Uri, targetMax: Int, pref: Bitmap.Config?): Bitmap? {
        val opts = BitmapFactory.Options()
        // A targetMax of zero or less skips sampling and config, so the image is decoded at full
        // size with default options.
        if (targetMax > 0) {
            // First, bounds pass
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated. This stream is closed, and a fresh one is opened for the real decode.
            resolver.openInputStream(uri).use { st ->
                BitmapFactory.decodeStream(st, null, bounds)
            }
            val w = bounds.outWidth
            val h = bounds.outHeight
            var sample = 1
            // Zero dimensions mean the bounds pass could not read the header, so sample stays at
            // 1.
            if (w != 0 && h != 0 && targetMax > 0) {
                var ww = w
                var hh = h
                // The loop halves until both sides fit. For 4000x3000 with targetMax 1024, the
                // sides go to 2000x1500 and then 1000x750, giving sample 4 and a decoded image of
                // about 1000x750.
                while (ww > targetMax || hh > targetMax) {
                    sample *= 2
                    ww /= 2
                    hh /= 2
                }
            }
            opts.inSampleSize = sample
            opts.inScaled = true
            opts.inPreferredConfig = pref
        }

        // A null decode ends the method with null before EXIF is read.
        val rawBitmap = resolver.openInputStream(uri).use { st ->
            BitmapFactory.decodeStream(st, null, opts)
        } ?: return null

        // Any failure while reading EXIF data falls back to normal orientation
        val orientation = try {
            // EXIF is read from a third stream because the earlier streams were consumed and
            // closed.
            resolver.openInputStream(uri)?.use { exifStream ->
                val exif = ExifInterface(exifStream)
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Throwable) {
            ExifInterface.ORIENTATION_NORMAL
        }

        // Only the three pure rotations are mapped. Every other orientation value, flips included,
        // leaves the image unrotated.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            /* Add more cases to support flip etc. */
            else -> 0f
        }

        // Rotate bitmap if needed
        return if (degrees != 0f) {
            val matrix = Matrix().apply { postRotate(degrees) }
            // With filtering on, this builds a new rotated bitmap, and for 90 or 270 degrees the
            // width and height swap. The source is recycled right away because only the rotated
            // bitmap is returned.
            val rotated = Bitmap.createBitmap(
                rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true
            )
            rawBitmap.recycle()
            rotated
        } else {
            rawBitmap
        }
    }

    /**
     * Thumbnail loader: a limit of 5120, for example, becomes 1024 pixels per side after the
     * division by five.
     */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? {
        val resolver: ContentResolver = context.contentResolver

        // Thumbnails are decoded at a fifth of the maximum decode size
        val maxImageSize = getMaxDecodeSize(context) / 5

        // Any failure, including out-of-memory errors, is logged with the URI and turned into a
        // null result.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decodeWithImageDecoder(resolver, uri, maxImageSize, Bitmap.Config.HARDWARE)
            } else {
                /* Decode with Bitmap factory because ImageDecoder not available */
                decodeScaled(resolver, uri, maxImageSize, pref = Bitmap.Config.ARGB_8888)
            }
        } catch (thr: Throwable) {
            Log.e("RT-BMP-UTILS", "Failed to load bitmap, " + uri, thr)
            null
        }
    }

    /**
     * Works like loadBitmap but uses the full limit. A null config falls back to HARDWARE on API
     * 28+ and to ARGB_8888 below that.
     */
    fun loadBitmapWithConfig(context: Context, uri: Uri, config: Bitmap.Config?): Bitmap? {
        val resolver: ContentResolver = context.contentResolver
        val maxImageSize = getMaxDecodeSize(context)

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decodeWithImageDecoder(resolver, uri, maxImageSize, config ?: Bitmap.Config.HARDWARE)
            } else {
                /* Decode with Bitmap factory because ImageDecoder not available */
                decodeScaled(resolver, uri, maxImageSize, pref = config ?: Bitmap.Config.ARGB_8888)
            }
        } catch (thr: Throwable) {
            Log.e("RT-BMP-UTILS", "Failed to load bitmap, " + uri, thr)
            null
        }

    }

    /**
     * Compresses to JPEG at quality 95, replacing whatever saveFile held, and returns a
     * file-scheme Uri for it.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, saveFile: File): Uri {
        // Save bitmap to file
        FileOutputStream(saveFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }

        val url = Uri.fromFile(saveFile)

        return url
    }

    /**
     * Runs once the decoder knows the image size. With maxImageSize 0, it leaves the decoder
     * untouched. Otherwise it requires a mutable result and forces the software allocator only
     * when config is ARGB_8888. It then applies the same halving loop as decodeScaled: 3000x2000
     * with a limit of 1024 gives sample 4.
     */
    private fun onHeaderDecoded(
        maxImageSize: Int,
        config: Bitmap.Config,
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {

        if (maxImageSize != 0) {
            if (config == Bitmap.Config.ARGB_8888) {
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
            }
            decoder.setMutableRequired(true)

            val w = info.size.width
            val h = info.size.height
            var sample = 1
            if (w != 0 && h != 0 && maxImageSize > 0) {
                var ww = w
                var hh = h
                while (ww > maxImageSize || hh > maxImageSize) {
                    sample *= 2
                    ww /= 2
                    hh /= 2
                }
            }
            decoder.setTargetSampleSize(sample)
        }
    }

    /**
     * Decode bitmap so that we do not run out of memory or slow down things by decoding too large
     * image files
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun decodeWithImageDecoder(
        resolver: ContentResolver,
        uri: Uri,
        maxImageSize: Int,
        config: Bitmap.Config
    ): Bitmap {
        // decodeBitmap calls onHeaderDecoded after the header is read and before pixels are
        // decoded, so the sample size set there applies to this decode.
        val source = ImageDecoder.createSource(resolver, uri)
        var bitmap = ImageDecoder.decodeBitmap(
            source
        ) { decoder, info, imageSource ->
            onHeaderDecoded(maxImageSize, config, decoder, info, imageSource)

        }

        // Copy bitmaps that were not decoded as ARGB_8888
        var rawBitmap = bitmap
        if (rawBitmap != null) {
            // A bitmap in any other config is copied to a mutable ARGB_8888 bitmap, and the
            // decoded one is recycled. Callers therefore receive ARGB_8888 pixels whatever config
            // was passed in.
            if (rawBitmap.config != Bitmap.Config.ARGB_8888) {
                rawBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                bitmap!!.recycle()
            }
        }

        bitmap = rawBitmap
        return bitmap
    }

}
