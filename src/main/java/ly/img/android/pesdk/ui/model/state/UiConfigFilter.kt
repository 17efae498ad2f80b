/*
 * Filter tool UI settings holding the list of FilterItems the tool offers, kept through the
 * ImglySettings value delegate and restored from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FilterItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Settings of the filter tool's UI: the filters it offers, in order.
 */
class UiConfigFilter @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts as an empty list stored through the settings' value delegate with the PRIMITIVE
     * revert strategy.
     */
    private val filterListValue: DataSourceIdItemList<FilterItem> by ValueDelegate(
        DataSourceIdItemList<FilterItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    val filterList: DataSourceIdItemList<FilterItem>
        get() = filterListValue

    /** Replaces the offered filters. */
    fun setFilterList(filterList: List<FilterItem>): UiConfigFilter {
        // Replaces the contents of the existing list rather than the property itself, and returns
        // this so calls can be chained.
        this.filterList.set(filterList)
        return this
    }

    override fun clone(): Any = super.clone()

    companion object {
        // The Parcelable creator; it rebuilds the settings through the constructor that takes a
        // parcel.
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigFilter> = object : Parcelable.Creator<UiConfigFilter> {
            override fun createFromParcel(source: Parcel) = UiConfigFilter(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigFilter>(size)
        }
    }
}
