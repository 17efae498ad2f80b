/*
 * Holds the frame tool's UI settings as ImglySettings properties backed by ValueDelegate: the
 * frame catalogue, the option bar and the quick-option bar. Each list starts from a built-in
 * default and is registered with RevertStrategy.PRIMITIVE. CREATOR rebuilds an instance from a
 * Parcel through the same constructor that a fresh instance calls with a null parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import resources.ImageResources
import frameresources.FrameLabels

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigFrame(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts as an empty list and is private. Outside code reaches it only through frameList, so
     * callers change its contents and never swap the reference.
     */
    private val frameListValue: DataSourceIdItemList<FrameItem> by ValueDelegate(
        DataSourceIdItemList<FrameItem>(),
        DataSourceIdItemList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
    /**
     * Returns the stored list object itself, so items added through it land directly in the
     * setting.
     */
    val frameList: DataSourceIdItemList<FrameItem>
        get() = frameListValue

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Delegates to the ImglySettings clone and adds nothing of its own.
        return super.clone()
    }

    /** Set the frame list.
     *
     *  This is just a shortcut for setting the items of `frameList`.
     *
     * @param frameList List of the new frames.
     */
    fun setFrameList(frameList: List<FrameItem>) {
        // Replaces the contents of the existing list through its set call instead of assigning a
        // new list, so the delegated property keeps pointing at the same object.
        this.frameList.set(frameList)
    }

    /**
     * The default option bar holds three FrameOption entries, shown in this order. With private
     * set, outside code can edit the list's contents but cannot replace the list.
     */
    var optionList: DataSourceArrayList<OptionItem> by ValueDelegate(
        DataSourceArrayList<OptionItem>().apply {
            add(
                FrameOption(
                    5,
                    FrameLabels.firstOptionLabel,
                    ImageSource.create(ImageResources.firstFrameOptionIcon)
                )
            )
            add(
                FrameOption(
                    3,
                    FrameLabels.secondOptionLabel,
                    ImageSource.create(ImageResources.secondFrameOptionIcon)
                )
            )
            add(
                FrameOption(
                    4,
                    FrameLabels.thirdOptionLabel,
                    ImageSource.create(ImageResources.thirdFrameOptionIcon)
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    var quickOptionsList: DataSourceArrayList<OptionItem> by ValueDelegate(
        DataSourceArrayList<OptionItem>().apply {
            // The single toggle sits between two SpaceFillItem(1) entries, one on each side.
            add(SpaceFillItem(1))
            add(
                ToggleOption(
                    0,
                    FrameLabels.toFrontLabel,
                    ImageSource.create(ImageResources.toFrontIcon)
                )
            )
            add(SpaceFillItem(1))
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigFrame> {
            // Android calls this when it rebuilds the settings from a Parcel, passing the parcel
            // to the constructor.
            override fun createFromParcel(parcel: Parcel) = UiConfigFrame(parcel)

            override fun newArray(size: Int) = arrayOfNulls<UiConfigFrame>(size)
        }
    }

}
