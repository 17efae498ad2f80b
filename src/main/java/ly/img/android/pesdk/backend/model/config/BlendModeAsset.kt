/*
 * Asset wrapping a single BlendMode, which it parcels as the enum ordinal. Unlike the base class,
 * equality and hashing ignore the id and compare only the class and the blend mode. So two assets
 * with different ids but the same mode are equal.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.BlendMode

open class BlendModeAsset : AbstractAsset {

    val blendMode: BlendMode

    override val configType: Class<out AbstractAsset>
        get() = BlendModeAsset::class.java

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(blendMode.ordinal)
    }

    constructor(id: String, mode: BlendMode) : super(id) {
        this.blendMode = mode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        return blendMode == (other as BlendModeAsset).blendMode
    }

    override fun hashCode(): Int {
        return blendMode.hashCode()
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        val readInt = parcel.readInt()
        // A stored -1 falls back to NORMAL. Any other value is used as an index into
        // BlendMode.values(), so parcels depend on the enum's declaration order.
        blendMode = if (readInt == -1) BlendMode.NORMAL else BlendMode.values()[readInt]
    }

    companion object {

        /**
         * Android looks up this static field to rebuild instances from a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BlendModeAsset> = object : Parcelable.Creator<BlendModeAsset> {
            override fun createFromParcel(source: Parcel): BlendModeAsset {
                return BlendModeAsset(source)
            }

            override fun newArray(size: Int): Array<BlendModeAsset?> {
                return arrayOfNulls(size)
            }
        }
    }
}
