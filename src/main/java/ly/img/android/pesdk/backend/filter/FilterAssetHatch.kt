package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable

/**
 * The hatch (cross-line drawing) filter. It has no values of its own: RoxFilterOperation draws the hatch lines with a
 * spacing taken from the size of the rendered image.
 */
open class FilterAssetHatch : FilterAsset {

    constructor(id: String) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterAssetHatch> {
            override fun createFromParcel(source: Parcel): FilterAssetHatch = FilterAssetHatch(source)
            override fun newArray(size: Int): Array<FilterAssetHatch?> = arrayOfNulls(size)
        }
    }
}
