/*
 * Base type for filter assets: it adds intensity defaults of full strength with no offset to the
 * id kept by AbstractAsset, and subclasses may override both. Colour filters are told apart only
 * by implementing the empty ColorFilterMarker interface.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class FilterAsset: AbstractAsset {
    val isColorFilter: Boolean get() = this is ColorFilterMarker
    open val intensity: Float = 1f
    open val intensityOffset: Float = 0f
    private val items: MutableList<Any> = mutableListOf()
    private var enabled: Boolean = true

    protected constructor(id: String) : super(id)

    override val configType: Class<out AbstractAsset> = FilterAsset::class.java

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
    }

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        @JvmField
        val NONE = FilterAsset(id = "imgly_filter_none")

        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterAsset> {
            override fun createFromParcel(source: Parcel): FilterAsset = FilterAsset(source)
            override fun newArray(size: Int): Array<FilterAsset?> = arrayOfNulls(size)
        }
    }

    /**
     * Empty marker; implementing it is the only thing that makes isColorFilter true.
     */
    interface ColorFilterMarker
}
