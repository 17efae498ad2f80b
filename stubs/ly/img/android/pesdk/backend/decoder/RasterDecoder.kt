// Stands in for the IMG.LY SDK's RasterDecoder (ly.img.android.pesdk.backend.decoder), which is not served: the base of
// decoders that yield a bitmap; subclasses decode, this class scales the result and wraps it as a drawable.
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

abstract class RasterDecoder : Decoder() {

    protected val resources: Resources get() = AppContext.getAppContext().resources

    /** The bitmap of [slice] (null: all), decoded at 1/[sampleSize]. */
    protected abstract fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap?

    abstract fun decodeSize(): ImageSize

    /**
     * The decoded bitmap scaled to [width] x [height]; when not [exact], scaled to fit inside keeping its aspect.
     */
    fun getBitmap(width: Int, height: Int, exact: Boolean, slice: MultiRect?): Bitmap? {
        val bitmap = decodeAsBitmap(slice, 1) ?: return null
        if (bitmap.width == width && bitmap.height == height) return bitmap
        return if (exact || bitmap.width <= 0 || bitmap.height <= 0) {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } else {
            val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        }
    }

    open val drawable: Drawable
        get() = BitmapDrawable(resources, decodeAsBitmap(null, 1))
}
