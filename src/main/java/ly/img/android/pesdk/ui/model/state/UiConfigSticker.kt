/*
 * Sticker tool UI settings: four lists, each stored through the ImglySettings value delegate with
 * the PRIMITIVE revert strategy. The category list starts empty. The option list, the quick option
 * bar and the colour palette start with the defaults built here. All four are exposed through
 * read-only getters, so a caller changes the offer by editing the returned list. The settings are
 * restored from a Parcel through CREATOR.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import resources.CompositorSink
import resources.ImageResources
import textresources.TextLabels

/**
 * Settings of the sticker tool's UI: the sticker categories it offers (the app adds the marketing
 * packages' categories here), the options of a selected sticker (StickerOptionToolPanel filters them
 * by value for the sticker's option mode), its quick options and the colours to ink or tint with.
 */
class UiConfigSticker @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts empty, so the tool offers no categories until entries are added to this list.
     */
    private val stickerListsValue: DataSourceIdItemList<AbstractIdItem> by ValueDelegate(
        DataSourceIdItemList<AbstractIdItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    /** The sticker categories, in the order the tool shows them. */
    val stickerLists: DataSourceIdItemList<AbstractIdItem>
        get() = stickerListsValue

    private val stickerOptionsValue: DataSourceArrayList<OptionItem> by ValueDelegate(
        DataSourceArrayList<OptionItem>().apply {
            // The values StickerOptionToolPanel acts on: 14, 13, 16 and 15 for every sticker, 2 (ink)
            // for colorized, 1 (tint) for solid, 12, 10 and 11 for adjustable stickers.
            for (value in intArrayOf(14, 13, 16, 15, 2, 1, 12, 10, 11)) {
                // Adds one OptionItem per value, in the order of the array above.
                add(OptionItem(value))
            }
        }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    val stickerOptions: DataSourceArrayList<OptionItem>
        get() = stickerOptionsValue

    /**
     * The quick option bar reads left to right: a space fill, the gesture overlay toggle, another
     * space fill, then redo and undo.
     */
    private val quickStickerOptionsValue: DataSourceArrayList<OptionItem> by ValueDelegate(
        DataSourceArrayList<OptionItem>().apply {
            add(SpaceFillItem(1))
            add(ToggleOption(6, TextLabels.ly_img_editor_toggler_gesture_overlay_line1, ImageResources.gestureOverlayIcon))
            add(SpaceFillItem(1))
            // Redo and undo are added with false as their third argument.
            add(HistoryOption(8, ImageResources.redoIcon, false))
            add(HistoryOption(9, ImageResources.undoIcon, false))
        }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    val quickStickerOptions: DataSourceArrayList<OptionItem>
        get() = quickStickerOptionsValue

    /**
     * Fifteen colours, shown in this order. Each pairs a name label with a ColorAsset built from
     * its ARGB value.
     */
    private val stickerColorListValue: DataSourceArrayList<ColorItem> by ValueDelegate(
        DataSourceArrayList<ColorItem>().apply {
            // Hex literals above 0x7fffffff are Long in Kotlin, so toInt() narrows each value to
            // the Int that ColorAsset takes.
            add(ColorItem(CompositorSink.white, ColorAsset(0xffffffff.toInt())))
            add(ColorItem(CompositorSink.gray, ColorAsset(0xff7d7d7d.toInt())))
            add(ColorItem(CompositorSink.black, ColorAsset(0xff000000.toInt())))
            add(ColorItem(CompositorSink.lightBlue, ColorAsset(0xff66ccff.toInt())))
            add(ColorItem(CompositorSink.blue, ColorAsset(0xff6686ff.toInt())))
            add(ColorItem(CompositorSink.purple, ColorAsset(0xff8666ff.toInt())))
            add(ColorItem(CompositorSink.orchid, ColorAsset(0xffbd67e3.toInt())))
            add(ColorItem(CompositorSink.pink, ColorAsset(0xffff65cb.toInt())))
            add(ColorItem(CompositorSink.red, ColorAsset(0xffe75050.toInt())))
            add(ColorItem(CompositorSink.orange, ColorAsset(0xfff28855.toInt())))
            add(ColorItem(CompositorSink.gold, ColorAsset(0xfffecc66.toInt())))
            add(ColorItem(CompositorSink.yellow, ColorAsset(0xfffff763.toInt())))
            add(ColorItem(CompositorSink.lime, ColorAsset(0xffcbff65.toInt())))
            add(ColorItem(CompositorSink.green, ColorAsset(0xff9cef96.toInt())))
            add(ColorItem(CompositorSink.aqua, ColorAsset(0xff54ffea.toInt())))
        }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true,
        arrayOf<String>(), null, null, null, null, null
    )

    /** The colours to ink or tint a sticker with (the same palette as the text tool's). */
    val stickerColorList: DataSourceArrayList<ColorItem>
        get() = stickerColorListValue

    /**
     * Delegates to the settings' own clone.
     */
    override fun clone(): Any = super.clone()

    companion object {
        // The Parcelable creator; it rebuilds the settings through the constructor that takes a
        // parcel.
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {
            override fun createFromParcel(source: Parcel) = UiConfigSticker(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigSticker>(size)
        }
    }
}
