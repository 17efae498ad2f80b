/*
 * Overlay tool UI settings holding the list of OverlayItems the tool offers, kept through the
 * ImglySettings value delegate and restored from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Settings of the overlay tool's UI: the overlays it offers, in order.
 */
class UiConfigOverlay @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts as an empty list stored through the settings' value delegate with the PRIMITIVE
     * revert strategy.
     */
    private val overlayListValue: DataSourceIdItemList<OverlayItem> by ValueDelegate(
        DataSourceIdItemList<OverlayItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    val overlayList: DataSourceIdItemList<OverlayItem>
        get() = overlayListValue

    /** Replaces the offered overlays. */
    fun setOverlayList(overlayList: List<OverlayItem>): UiConfigOverlay {
        // Replaces the contents of the existing list rather than the property itself, and returns
        // this so calls can be chained.
        this.overlayList.set(overlayList)
        return this
    }

    override fun clone(): Any = super.clone()

    companion object {
        // The Parcelable creator; it rebuilds the settings through the constructor that takes a
        // parcel.
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigOverlay> = object : Parcelable.Creator<UiConfigOverlay> {
            override fun createFromParcel(source: Parcel) = UiConfigOverlay(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigOverlay>(size)
        }
    }
}
