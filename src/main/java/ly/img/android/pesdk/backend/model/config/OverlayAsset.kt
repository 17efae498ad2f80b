/*
 * Describes an overlay image together with the blend mode and intensity used to draw it. It is
 * built from a drawable resource or restored from a Parcel: the source is written first, then the
 * intensity as a float, then the blend-mode ordinal. Two overlays count as equal when their
 * sources match, whatever their settings. The companion holds CREATOR and a shared none overlay.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import ly.img.android.DefaultImageSources
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.BlendMode

open class OverlayAsset : AbstractAsset {

    val overlaySource: ImageSource

    /**
     * The 0.5 default is always replaced, because both constructors assign a value. It can only
     * change inside this class.
     */
    var intensity = 0.5f
        private set

    var blendMode: BlendMode = BlendMode.NORMAL
        private set


    /**
     * A null id fails at the !! before the source is created.
     */
    constructor(id: String?, @DrawableRes overlayResId: Int, defaultBlendMode: BlendMode, defaultIntensity: Float) : super(id!!) {
        overlaySource = ImageSource.create(overlayResId)
        blendMode = defaultBlendMode
        intensity = defaultIntensity
    }

    override val configType: Class<out AbstractAsset> get() = OverlayAsset::class.java

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(overlaySource, flags)
        dest.writeFloat(intensity)
        dest.writeInt(blendMode.ordinal)
    }

    /**
     * The blend mode is read back by ordinal, so reordering BlendMode changes how parcelled
     * overlays map back.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        overlaySource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        intensity = parcel.readFloat()
        blendMode = BlendMode.values()[parcel.readInt()]
    }

    /**
     * Only overlaySource decides equality, so overlays that differ only in blend mode or intensity
     * are equal, which fits hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return overlaySource == (other as OverlayAsset).overlaySource
    }

    override fun hashCode() = overlaySource.hashCode()

    companion object {
        /**
         * CREATOR constant required by Android OS for object reconstruction from a {@link Parcel}
         */
        @JvmField
        val CREATOR: Parcelable.Creator<OverlayAsset> = object : Parcelable.Creator<OverlayAsset> {

            /**
             * Implementation required by Android OS for object reconstruction from {@param source}
             */
            override fun createFromParcel(source: Parcel) = OverlayAsset(source)

            override fun newArray(size: Int): Array<OverlayAsset?> = arrayOfNulls(size)

        }

        // Shared empty overlay built on DefaultImageSources.NONE with full intensity.
        @JvmField
        val none = OverlayAsset("imgly_overlay_none", DefaultImageSources.NONE, BlendMode.NORMAL, 1f)
    }

}
