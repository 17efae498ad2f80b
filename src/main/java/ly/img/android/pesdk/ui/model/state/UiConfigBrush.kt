/*
 * Holds the brush panel's settings as delegated, parcelable values: a color palette, an optional
 * default color, hardness and size ranges, and the item lists for the quick option bar and the
 * panel option bar. resolveDefaultBrushColor reads colorList and writes defaultBrushColor, so once
 * a color is resolved, later calls return it without searching the palette again. CREATOR rebuilds
 * an instance from a Parcel by passing it to the constructor, which hands it on to ImglySettings.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import brushresources.BrushLabels
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.BrushColorOption
import ly.img.android.pesdk.ui.panels.item.BrushOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList
import resources.CompositorSink
import resources.ImageResources

/**
 * The model that is responsible for the brush state.
 */
open class UiConfigBrush constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The default palette starts with a pipette entry and continues with fixed colors.
   * resolveDefaultBrushColor skips pipette entries and takes the next item's color, so the order
   * of this list decides the default brush color.
   */
  private var colorList: DataSourceArrayList<ColorItem> by ValueDelegate(
    DataSourceArrayList<ColorItem>().apply {
      // Because this entry comes first, the default color always comes from a later item.
      add(ColorPipetteItem(CompositorSink.color_pipette))
      add(ColorItem(CompositorSink.color_white, ColorAsset(-0x1)))
      add(ColorItem(CompositorSink.color_gray, ColorAsset(-0x828283)))
      add(ColorItem(CompositorSink.color_black, ColorAsset(-0x1000000)))
      add(ColorItem(CompositorSink.color_light_blue, ColorAsset(-0x993301)))
      add(ColorItem(CompositorSink.color_blue, ColorAsset(-0x997901)))
      add(ColorItem(CompositorSink.color_purple, ColorAsset(-0x799901)))
      add(ColorItem(CompositorSink.color_orchid, ColorAsset(-0x42981d)))
      add(ColorItem(CompositorSink.color_pink, ColorAsset(-0x9a35)))
      add(ColorItem(CompositorSink.color_red, ColorAsset(-0x18afb0)))
      add(ColorItem(CompositorSink.color_orange, ColorAsset(-0xd77ab)))
      add(ColorItem(CompositorSink.color_gold, ColorAsset(-0x1339a)))
      add(ColorItem(CompositorSink.color_yellow, ColorAsset(-0x89d)))
      add(ColorItem(CompositorSink.color_lime, ColorAsset(-0x34009b)))
      add(ColorItem(CompositorSink.color_green, ColorAsset(-0x63106a)))
      add(ColorItem(CompositorSink.color_aqua, ColorAsset(-0xab0016)))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /**
   * The items of the color list.
   */
  val colorItems: ArrayList<ColorItem>
    get() = colorList

  /**
   * Stays null until it is set or resolved. While it is null, resolveDefaultBrushColor falls back
   * to the palette and stores the color it finds here.
   */
  private var defaultBrushColor: Int? by ValueDelegate(
    null,
    Int::class.javaObjectType,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /*
   * The min and max helper allocation for brush hardness.
   */
  var maximumHardness: Float by ValueDelegate(
    1.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
  )
  /**
   * The default is 0.01, not 0 as it is for minimumSize.
   */
  var minimumHardness: Float by ValueDelegate(
    0.01f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
  )

  /*
   * The min and max helper allocation for brush size, 1/8 as maximum
   */
  var maximumSize: Float by ValueDelegate(
    0.125f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
  )

  /**
   * The minimum brush size.
   */
  var minimumSize: Float by ValueDelegate(
    0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
  )

  /**
   * List of option items in the brush quick option bar.
   */
  val quickOptionList: DataSourceArrayList<OptionItem> by ValueDelegate(
    DataSourceArrayList<OptionItem>().apply {
      // The two SpaceFillItem entries split the bar into three groups. The first is the delete
      // item with its SpaceItem, the second is the toggle option, and the third is the redo and
      // undo history options.
      add(QuickOptionItem(7, BrushLabels.label_delete, ImageSource.create(ImageResources.imgly_icon_delete)))
      add(SpaceItem(48))
      add(SpaceFillItem(1))
      add(ToggleOption(6, BrushLabels.label_bring_to_front, ImageSource.create(ImageResources.imgly_icon_to_front)))
      add(SpaceFillItem(1))
      add(HistoryOption(3, ImageResources.imgly_icon_redo, false))
      add(HistoryOption(2, ImageResources.imgly_icon_undo, false))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )


  /**
   * List of option items in the brush panel option bar.
   */
  val optionList: DataSourceArrayList<BrushOption> by ValueDelegate(
    DataSourceArrayList<BrushOption>().apply {
      // BrushColorOption can go into this list because the list is typed by BrushOption. It is
      // added first, ahead of the size and hardness options.
      add(BrushColorOption(4, 0))
      add(BrushOption(1, BrushLabels.label_size, ImageSource.create(ImageResources.imgly_icon_brush_size)))
      add(BrushOption(5, BrushLabels.label_hardness, ImageSource.create(ImageResources.imgly_icon_brush_hardness)))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /**
   * Returns the current default brush color.
   * If none is set, uses and stores the color of the first non-pipette item of the color list,
   * or returns -1 if that item has no color.
   *
   * Throws an exception on an empty color list.
   */
  fun resolveDefaultBrushColor(): Int {
    // A stored color is returned at once. The run block runs only while defaultBrushColor is null.
    return defaultBrushColor ?: run {
      // This check is true only for an empty list. A list holding only the pipette item gets past
      // it.
      if (colorList.size <= 0) {
        throw RuntimeException("The UiConfigBrush.colorList is empty, please provide at minimum one " +
            "item or set UiConfigBrush.setDefaultBrushColor(String id)")
      }

      // With the default palette, the pipette is skipped and the color of the item labelled
      // CompositorSink.color_white is stored and returned. If no non-pipette item exists, or its
      // colorAsset or color is null, -0x1 is returned without being stored, so the search repeats
      // on every call.
      colorList.firstOrNull { it !is ColorPipetteItem }?.colorAsset?.color?.also {
        defaultBrushColor = it
      } ?: -0x1
    }
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigBrush> = object : Parcelable.Creator<UiConfigBrush> {

      // Every stored value is restored by ImglySettings from the parcel given to the constructor.
      override fun createFromParcel(source: Parcel): UiConfigBrush {
        return UiConfigBrush(source)
      }

      // All slots start as null and are filled by the caller.
      override fun newArray(size: Int): Array<UiConfigBrush?> {
        return arrayOfNulls(size)
      }
    }
  }
}
