/*
 * Describes a two-colour filter as a parcelable asset: it keeps a light and a dark colour as ints
 * next to the id held by FilterAsset, and implementing ColorFilterMarker makes isColorFilter
 * report true. Equality, hashing and parcelling all combine the base state with both colours, so
 * the three stay consistent.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class DuotoneFilterAsset : FilterAsset, FilterAsset.ColorFilterMarker {
    val lightColor: Int
    val darkColor: Int

    /**
     * Overrides the base defaults of 1 and 0, so duotone assets start at half intensity with a
     * half offset.
     */
    override val intensity: Float = DEFAULT_INTENSITY
    override val intensityOffset: Float = DEFAULT_INTENSITY_OFFSET


    constructor(id: String, lightColor: Int, darkColor: Int) : super(id) {
        this.lightColor = lightColor
        this.darkColor = darkColor
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DuotoneFilterAsset

        // Equal when the base fields and both colours match.
        if (!super.equals(other)) return false
        if (lightColor != other.lightColor) return false
        if (darkColor != other.darkColor) return false
        return true
    }

    /**
     * Reports FilterAsset as the config type, so this asset is grouped with the other filters
     * rather than as its own type.
     */
    override val configType: Class<out AbstractAsset> = FilterAsset::class.java

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + lightColor
        result = 31 * result + darkColor
        return result
    }

    override fun describeContents(): Int = 0

    /**
     * The base fields are written first and the two colours after, in the same order the parcel
     * constructor reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(this.lightColor)
        parcel.writeInt(this.darkColor)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        this.lightColor = parcel.readInt()
        this.darkColor = parcel.readInt()
    }

    companion object {
        private const val DEFAULT_INTENSITY = 0.5f
        private const val DEFAULT_INTENSITY_OFFSET = 0.5f

        @JvmField
        val CREATOR = object : Parcelable.Creator<DuotoneFilterAsset> {
            override fun createFromParcel(source: Parcel): DuotoneFilterAsset = DuotoneFilterAsset(source)
            override fun newArray(size: Int): Array<DuotoneFilterAsset?> = arrayOfNulls(size)
        }
    }
}
