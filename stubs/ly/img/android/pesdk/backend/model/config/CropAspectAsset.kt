// Stands in for the IMG.LY PhotoEditor SDK's CropAspectAsset (ly.img.android.pesdk.backend.model.config), which
// is not served: a crop ratio of width to height, or free cropping.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.MathContext

open class CropAspectAsset : AbstractAsset {
    private val aspectWidth: Int
    private val aspectHeight: Int
    val isFreeCrop: Boolean
    val isFree: Boolean get() = isFreeCrop

    /** Crop mask (a shape laid over the crop): off unless set; colour outside it, corner radius relative. */
    var isCropMaskEnabled: Boolean = false
    var cropMaskColor: Int = 0
    var cropMaskCornerRadius: Float = 0.5f
    var shouldExportWithCropMask: Boolean = false

    /** A crop mask whose corners are rounded to a circle (radius half the side). */
    val isCircular: Boolean get() = isCropMaskEnabled && cropMaskCornerRadius >= 0.5f

    /** A crop to a fixed output size in pixels (aspect width x height) rather than a ratio: none in this stand-in. */
    val isFixed: Boolean get() = false

    @JvmOverloads
    constructor(id: String, aspectWidth: Int, aspectHeight: Int, isFreeCrop: Boolean = false) : super(id) {
        this.aspectWidth = aspectWidth
        this.aspectHeight = aspectHeight
        this.isFreeCrop = isFreeCrop
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        aspectWidth = parcel.readInt()
        aspectHeight = parcel.readInt()
        isFreeCrop = parcel.readByte().toInt() == 1
        isCropMaskEnabled = parcel.readByte().toInt() == 1
        cropMaskColor = parcel.readInt()
        cropMaskCornerRadius = parcel.readFloat()
        shouldExportWithCropMask = parcel.readByte().toInt() == 1
    }

    override val configType: Class<out AbstractAsset> get() = CropAspectAsset::class.java

    fun getAspectWidth() = aspectWidth
    fun getAspectHeight() = aspectHeight

    /** Width over height; zero for a free crop or a zero height. */
    val aspectRatio: BigDecimal
        get() = if (isFreeCrop || aspectHeight == 0) BigDecimal.ZERO
        else BigDecimal(aspectWidth).divide(BigDecimal(aspectHeight), MathContext.DECIMAL64)

    /** The ratio as a number, -1 for a free crop. */
    fun getAspect(): Double = if (isFreeCrop) -1.0 else aspectRatio.toDouble()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(aspectWidth)
        dest.writeInt(aspectHeight)
        dest.writeByte(if (isFreeCrop) 1 else 0)
        dest.writeByte(if (isCropMaskEnabled) 1 else 0)
        dest.writeInt(cropMaskColor)
        dest.writeFloat(cropMaskCornerRadius)
        dest.writeByte(if (shouldExportWithCropMask) 1 else 0)
    }

    companion object {
        @JvmField
        val FREE_CROP = CropAspectAsset("imgly_crop_free", -1, -1, true)

        @JvmField
        val FALLBACK_ASSET = FREE_CROP

        @JvmField
        val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
            override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
            override fun newArray(size: Int): Array<CropAspectAsset?> = arrayOfNulls(size)
        }
    }
}
