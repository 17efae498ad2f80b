/*
 * Exposes the cover image stored in an audio source's metadata as a raster image. The bitmap and
 * its size come straight from fetchMetadata, and the drawable is a square built from that bitmap
 * and scaled to the screen density.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import math.MathUtils

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

@Keep
open class AudioCoverDecoder : RasterDecoder {

    private var uiDensity: Float

    constructor(context: Context, source: AudioSource) : super() {
        this.source = source
        // Density is read once here, so the drawable keeps the scale of the context passed at
        // construction.
        uiDensity = context.resources.displayMetrics.density
    }

    private val source: AudioSource

    /**
     * Slice and sample size are ignored, and the result is null when the source has no cover.
     */
    public override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        return source.fetchMetadata().cover
    }

    override fun decodeSize(): ImageSize {
        val cover = source.fetchMetadata().cover

        return cover
                ?.let { ImageSize(it.width, it.height) } ?: ImageSize.EMPTY
    }


    /**
     * Each access builds a new drawable whose square side is DRAWABLE_SIZE_IN_DP times the
     * density, e.g. 64 dp at density 2.0 gives 128 by 128 pixels.
     */
    override val drawable: Drawable
        get() = BitmapDrawable(resources, getBitmap(MathUtils.toInt(DRAWABLE_SIZE_IN_DP * uiDensity), MathUtils.toInt(DRAWABLE_SIZE_IN_DP * uiDensity), true, null))

    companion object {
        @JvmField
        var DRAWABLE_SIZE_IN_DP = 64
    }

}
