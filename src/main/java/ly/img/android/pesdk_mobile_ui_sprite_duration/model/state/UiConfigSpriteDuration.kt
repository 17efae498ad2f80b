/*
 * Holds the UI configuration for the sprite duration tool and can be written to and restored from
 * a Parcel through CREATOR. Its one setting, quickOptionListTrimView, is the item list that
 * SpriteDurationToolPanel returns from createQuickOptionList and shows in its quick option bar.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.model.state

import android.os.Parcel
import android.os.Parcelable
import jp.CompositorSink
import resources.ImageResources
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel

open class UiConfigSpriteDuration @JvmOverloads constructor (parcel: Parcel? = null) : ImglySettings(parcel) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSpriteDuration> = object : Parcelable.Creator<UiConfigSpriteDuration> {
            override fun newArray(size: Int): Array<UiConfigSpriteDuration?> = arrayOfNulls(size)
            // Rebuilds an instance by passing the source parcel to the Parcel constructor.
            override fun createFromParcel(source: Parcel): UiConfigSpriteDuration = UiConfigSpriteDuration(source)
        }
    }

    /**
     * Groups in order: an empty group, the play/pause toggle, then undo and redo. The option
     * values are the panel's OPTION_* constants, which its click handler and onMenuChanged match
     * on.
     */
    val quickOptionListTrimView: DataSourceArrayList<OptionItem> by ValueDelegate(
            DataSourceArrayList<OptionItem>().also { list ->
                // Fills the list with the option groups, separated by space items
                SpaceItem.fillWithSpacing(list = list, groups = listOf(
                        listOf(),
                        listOf(ToggleOption(SpriteDurationToolPanel.OPTION_PLAY_PAUSE, CompositorSink.PLAY_PAUSE_LAYOUT, ImageSource.create(ImageResources.PLAY_PAUSE_ICON))),
                        listOf(
                                HistoryOption(SpriteDurationToolPanel.OPTION_UNDO, ImageResources.UNDO_ICON, false),
                                HistoryOption(SpriteDurationToolPanel.OPTION_REDO, ImageResources.REDO_ICON, false)
                        )
                ))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(),
            null,
            null,
            null,
            null,
            null
    )

    /**
     * Always reports no changes, whatever the list holds.
     */
    override fun hasChanges(): Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()
}
