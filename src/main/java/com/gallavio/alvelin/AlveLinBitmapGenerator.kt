/*
 * Produces a bitmap for an entry by choosing on its provider. A local media-store image is
 * decoded, optionally downscaled and filtered, then rotated to match its EXIF orientation. A
 * remote image is loaded through the image loader from a large thumbnail URL. Local work runs
 * inside Maybe.fromCallable, so decoding happens on subscription and any exception becomes an
 * error of the Maybe. The nested wrapper holds the stream-opening and filter calls that the local
 * path uses.
 */
package com.gallavio.alvelin

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlProvider
import com.gallavio.util.BitmapUtils
import io.reactivex.rxjava3.core.Maybe
import java.io.InputStream

class AlveLinBitmapGenerator constructor(
    private val imageUrlProvider: ThumbnailUrlProvider,
    private val imageLoader: ImageLoader,
    private val contentResolver: ContentResolver,
    private val contentUtilsWrapper: ContentUtilsWrapper) {

    class ContentUtilsWrapper {
        fun openStream(contentResolver: ContentResolver, uri: Uri): InputStream? {
            return contentResolver.openInputStream(uri)
        }

        fun applyFilter(filterName: String, bitmap: Bitmap): Bitmap {
            // Throws IllegalArgumentException if filterName is not the name of a POTDEffect
            // constant.
            return POTDEffect.valueOf(filterName).filter.processFilter(bitmap)
        }
    }

    /**
     * Used only on the path where a filter is applied; unfiltered decodes keep their decoded size.
     */
    private fun downscale(bitmap: Bitmap) = BitmapUtils.scaleBitmap(bitmap, 2048, true)

    private fun generateLocal(
        alveLin: AlveLin,
        provider: Provider.Local
    ) = Maybe.fromCallable {
        val imageUri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, provider.id)
        val bitmapDecodingOptions = BitmapFactory.Options().apply {
            inMutable = true
        }
        // A fresh stream is opened for decoding and another one for reading the EXIF orientation
        val streamProducer = { contentUtilsWrapper.openStream(contentResolver, imageUri) }
        // If the stream is null or decoding returns null, the !! below throws, and fromCallable
        // emits that as an error.
        val bitmap = streamProducer().use {
            BitmapFactory.decodeStream(it, null, bitmapDecodingOptions)?.let { bitmap: Bitmap ->
                alveLin.filterName?.let {
                    contentUtilsWrapper.applyFilter(it, downscale(bitmap))
                } ?: bitmap
            }
        }!!
        // Rotation runs after filtering, so the filter works on the unrotated pixels.
        applyExifOrientation(bitmap, streamProducer)
    }

    private fun generateRemote(provider: Provider.Remote): Maybe<Bitmap> {
        // The numeric guid is passed as its decimal string.
        return imageUrlProvider.getLargeThumbnailUrl(provider.guid.toString()).let { url: String ->
            imageLoader.loadBitmap(url, ImageLoadOptions.defaults())
        }
    }

    private fun applyExifOrientation(bitmap: Bitmap, inputStreamProvider: () -> InputStream?): Bitmap {
        // A null stream skips EXIF reading and returns the bitmap unchanged.
        return inputStreamProvider()?.use {
            try {
                val rotation: Int = ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                ).let { orientation ->
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }
                }
                if (rotation != 0) {
                    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                    // Builds a new bitmap turned by the matrix; for 90 or 270 degrees the width
                    // and height swap.
                    Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true)
                } else {
                    bitmap
                }
            } catch (t: Throwable) {
                // Unreadable EXIF data leaves the bitmap unrotated
                bitmap
            }
        }?: bitmap
    }

    /**
     * The when must cover every Provider subtype because its value is returned, so a new subtype
     * needs a branch here.
     */
    fun generateBitmap(alveLin: AlveLin): Maybe<Bitmap> {
        return alveLin.provider.toProvider().let { provider ->
            when(provider) {
                is Provider.Local -> generateLocal(alveLin, provider)
                is Provider.Remote -> generateRemote(provider)
            }
        }
    }

}
