/*
 * Describes a colour lookup filter whose table is an image split into vertical by horizontal
 * tiles, loaded through an ImageSource and handed out by getLutBitmap. The texture size may be
 * given up front or left at -1 and filled in later, either by the getter off the main thread or
 * from the bitmap width in getLutBitmap. Parcelling writes the tile counts, the texture size and
 * the image source in a fixed order that the parcel constructor reads back.
 */
package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.utils.ThreadUtils

open class LutColorFilterAsset : FilterAsset, FilterAsset.ColorFilterMarker {

    private val lutImageSource: ImageSource
    val verticalTiles: Int
    val horizontalTiles: Int

    // -1 means the size is read from the LUT image on first access.
    var textureSize: Int = -1
        get() {
            // On the main thread the getter returns -1 at once without touching the image source;
            // only on other threads is the source width read and stored.
            if (field == -1) {
                field = if (ThreadUtils.isMainThread())
                    return field
                else
                    lutImageSource.size.width
            }
            return field
        }
        private set

    private val intensity2: Float = 1f
    private val intensityOffset2: Float = 0f


    constructor(id: String?, lutImageSource: ImageSource,
                vTiles: Int, hTiles: Int,
                textureSize: Int) : super(
        id!!) {
        this.lutImageSource = lutImageSource
        this.verticalTiles = vTiles
        this.horizontalTiles = hTiles
        this.textureSize = textureSize
        // A power of two has one bit set, so n and n-1 share no bits: 512 and 511 gives 0 and
        // passes, while 500 and 499 does not and throws.
        if (textureSize.and(textureSize - 1) != 0)
            throw RuntimeException("TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")

        // Only logs a warning; for a texture size of 512 each tile count may be at most 128, and
        // their product at most 256.
        if (vTiles * hTiles > 256 || vTiles > textureSize / 4 || hTiles > textureSize / 4) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LutColorFilterAsset

        if (verticalTiles != other.verticalTiles) return false
        if (horizontalTiles != other.horizontalTiles) return false
        if (lutImageSource != other.lutImageSource) return false

        return true
    }

    override val intensity: Float
        get() = intensity2
    override val intensityOffset: Float
        get() = intensityOffset2

    override fun describeContents(): Int = 0

    fun getLutBitmap(): Bitmap {
        val bitmap = lutImageSource.bitmap!!
        if (textureSize == -1) {
            textureSize = bitmap.width
        }
        // Rechecked here because the texture size may only now be known from the bitmap.
        if (verticalTiles * horizontalTiles > 256 || verticalTiles > textureSize / 4 || horizontalTiles > textureSize / 4) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }
        // A mismatch with either bitmap side is logged, not thrown, so the bitmap is still
        // returned.
        if (textureSize != bitmap.width || textureSize != bitmap.height) {
            Log.e("Lut",
                "Error: ColorLut bitmap image size do not match \"textureSize\" configuration. The result will be wrong or in bad quality!")
        }
        return bitmap
    }

    override val configType: Class<out AbstractAsset> = FilterAsset::class.java

    /**
     * Built from the same three fields that equals compares, so equal assets hash alike.
     */
    override fun hashCode(): Int {
        var result = verticalTiles
        result = 31 * result + horizontalTiles
        result = 31 * result + lutImageSource.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(verticalTiles)
        parcel.writeInt(horizontalTiles)
        parcel.writeInt(textureSize)
        parcel.writeParcelable(lutImageSource, flags)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        verticalTiles = parcel.readInt()
        horizontalTiles = parcel.readInt()
        textureSize = parcel.readInt()
        this.lutImageSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LutColorFilterAsset> {
            override fun createFromParcel(source: Parcel): LutColorFilterAsset? = LutColorFilterAsset(source)
            override fun newArray(size: Int): Array<LutColorFilterAsset?> = arrayOfNulls(size)
        }
    }
}
