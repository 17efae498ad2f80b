/*
 * Describes an image frame for the editor, backed by an optional frame image, an optional mask
 * image or a custom patch, or by nothing at all. The bounds come from the frame image size and are
 * cached on first read, and the image limit then reuses that same Rect. getAspectRatio returns
 * null when there is a custom patch or no source. Otherwise it uses the crop aspect, or the image
 * ratio when the crop aspect is free or missing, and matchesAspect compares against it. The Parcel
 * methods write and read the fields in one fixed order.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.MathContext
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.utils.normalize

open class FrameAsset : AbstractAsset {

    val customPatch: CustomPatchFrameAsset?
    val relativeScale: Float
    open val isScaleFixed: Boolean

    val groupId: Int

    val frameSource: ImageSource?
    val maskSource: ImageSource?

    private val cropAspect: CropAspectAsset?

    @JvmOverloads
    constructor(id: String, customPatch: CustomPatchFrameAsset?, relativeScale: Float, scaleIsFixed: Boolean = false) : this(id, customPatch, relativeScale, scaleIsFixed, Int.MIN_VALUE)

    /**
     * Sets frameSource, maskSource, cropAspect and the cached limit to null, so an asset built
     * here has no frame image. The public constructor passes Int.MIN_VALUE as the groupId.
     */
    private constructor(id: String, customPatch: CustomPatchFrameAsset?, relativeScale: Float, scaleIsFixed: Boolean, groupId: Int) : super(id) {
        this.frameSource = null
        this.maskSource = null
        this.cachedImageLimit = null
        this.cropAspect = null
        this.customPatch = customPatch
        this.isScaleFixed = scaleIsFixed
        this.relativeScale = relativeScale

        this.isFlagged = false

        this.groupId = groupId
    }

    /**
     * Null until getImageLimit first runs. After that it points to the same Rect object as
     * cachedBounds, so changing one also changes the other.
     */
    private var cachedImageLimit: Rect?

    private var cachedBounds: Rect? = null

    /**
     * Divides width by height with DECIMAL32 precision (7 digits), so a 300x200 limit gives 1.5. A
     * zero height makes divide throw ArithmeticException, which getAspectRatio avoids by returning
     * null for sourceless frames.
     */
    open val imageRatio: BigDecimal
        get() = with(getImageLimit()!!) {
            BigDecimal(width()).divide(BigDecimal(height()), MathContext.DECIMAL32)
        }

    /**
     * Uses the size of frameSource, or ImageSize.ZERO when there is none, so a sourceless frame
     * has 0x0 bounds. The Rect comes from RectRecycler and is kept for later reads.
     */
    open val bounds: Rect
        get() {
            val cachedBounds = cachedBounds
            return cachedBounds ?: let {
                (frameSource?.size ?: ImageSize.ZERO).let {
                    RectRecycler.obtainBounds(0, 0, it.width, it.height)
                }.also { this.cachedBounds = it }
            }
        }

    override val configType: Class<out AbstractAsset> get() = FrameAsset::class.java

    /**
     * Falls back to bounds on the first call and keeps that result. The cache is also written to
     * the Parcel, so a restored asset keeps its earlier limit.
     */
    open fun getImageLimit(): Rect? {
        if (cachedImageLimit == null) {
            cachedImageLimit = bounds
        }
        return cachedImageLimit
    }

    /**
     * A crop aspect that is missing or free defers to the frame's own pixel ratio. Any other crop
     * aspect supplies its fixed ratio.
     */
    open fun getAspectRatio(): BigDecimal? = if (hasCustomOrNoSource()) null else cropAspect.let {
        if (it == null || it.isFree) imageRatio else it.aspectRatio
    }

    open val isFlagged: Boolean

    /**
     * The class must match exactly. The paired null checks reduce to null-safe equality of each
     * field. id, isFlagged, cropAspect and isScaleFixed take no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as FrameAsset
        return groupId == other.groupId &&
                (frameSource != null && frameSource == other.frameSource || frameSource == null && other.frameSource == null) &&
                (maskSource != null && maskSource == other.maskSource || maskSource == null && other.maskSource == null) &&
                relativeScale == other.relativeScale &&
                (customPatch != null && customPatch == other.customPatch || customPatch == null && other.customPatch == null)
    }

    /**
     * Hashes groupId alone, which stays consistent with equals because equal frames share a
     * groupId. Frames in one group all collide.
     */
    override fun hashCode() = groupId

    override fun describeContents() = 0

    /**
     * The write order must match the Parcel constructor field for field. isScaleFixed goes out as
     * an Int, while isFlagged goes out as a byte.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeByte(if (isFlagged) 1.toByte() else 0.toByte())
        dest.writeParcelable(frameSource, flags)
        dest.writeParcelable(maskSource, flags)
        dest.writeParcelable(cropAspect, flags)
        dest.writeParcelable(cachedImageLimit, flags)
        dest.writeInt(groupId)
        dest.writeParcelable(customPatch, flags)
        dest.writeFloat(relativeScale)
        dest.writeInt(if (isScaleFixed) 1 else 0)
        dest.writeParcelable(cachedBounds, flags)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        isFlagged = parcel.readByte() != 0.toByte()
        frameSource = parcel.readParcelable(ImageSource::class.java.classLoader)
        maskSource = parcel.readParcelable(ImageSource::class.java.classLoader)
        cropAspect = parcel.readParcelable(CropAspectAsset::class.java.classLoader)
        cachedImageLimit = parcel.readParcelable(Rect::class.java.classLoader)
        groupId = parcel.readInt()
        customPatch = parcel.readParcelable(CustomPatchFrameAsset::class.java.classLoader)
        relativeScale = parcel.readFloat()
        isScaleFixed = parcel.readInt() != 0
        cachedBounds = parcel.readParcelable(Rect::class.java.classLoader)
    }

    companion object {

        /**
         * Has no patch and no sources, so it is sourceless and getAspectRatio returns null for it.
         */
        @JvmField
        val NONE: FrameAsset = FrameAsset("imgly_frame_none", null, 1f)

        /**
         * CREATOR constant required by Android OS for object reconstruction from a {@link Parcel}
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FrameAsset> = object : Parcelable.Creator<FrameAsset> {

            /**
             * Implementation required by Android OS for object reconstruction from {@param source}
             */
            override fun createFromParcel(source: Parcel) = FrameAsset(source)

            override fun newArray(size: Int): Array<FrameAsset?> = arrayOfNulls(size)

        }

        /**
         * Compare ratio with the this epsilon
         */
        @JvmField
        var tolerance = 0.001
    }

    open fun hasCustomOrNoSource() = customPatch != null || isSourceless

    /**
     * The same instance, including both being null, matches at once. Otherwise the ratios are
     * subtracted and tested with isLessThan against tolerance: 1.5 vs 1.5004 gives 0.0004, which
     * is below 0.001, so they match. When this frame has no ratio, the argument is compared with
     * itself and always matches. A null argument that differs from cropAspect never matches.
     */
    open fun matchesAspect(cropAspectAsset: CropAspectAsset?): Boolean = cropAspect === cropAspectAsset || cropAspectAsset?.run {
        aspectRatio
                .subtract(this@FrameAsset.getAspectRatio() ?: aspectRatio)
                .abs().normalize().isLessThan(BigDecimal(tolerance))
    } ?: false

    /**
     * True when there is no crop aspect or when it is free.
     */
    open val isAspectFree get() = cropAspect?.isFree != false

    open val isSourceless get() = frameSource == null && customPatch == null
}
