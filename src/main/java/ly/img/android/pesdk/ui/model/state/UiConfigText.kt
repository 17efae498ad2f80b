/*
 * Holds the text tool's UI configuration as persisted settings: the option bars, the font list,
 * the text and background colour palettes, and the defaults picked from them. Each list and
 * default is a ValueDelegate property, so it is stored with the ImglySettings state and can be
 * restored from a Parcel. The fontList carries a callback that rebuilds fontPreviewList whenever
 * fonts change, so the two lists stay in step. The default font, text colour and background colour
 * are resolved lazily from their lists on first read and cached. Reading one of them while its
 * list is empty throws.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import textresources.TextLabels
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import resources.CompositorSink
import resources.ImageResources

/**
 * A null parcel builds a fresh instance with the defaults below; a non-null one is the CREATOR
 * path restoring saved state.
 */
open class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The setter is private, so callers cannot swap the list object, but its contents can still
   * change, as initProperties does.
   */
  var optionList by ValueDelegate<DataSourceArrayList<OptionItem>>(DataSourceArrayList<OptionItem>().apply {
    add(TextStickerOption(13))
    add(TextStickerOption(2))
    add(TextStickerColorOption(3, 0))
    add(TextStickerColorOption(4, 0))
    add(TextStickerAlignOption(5, Paint.Align.CENTER))
  }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  var quickOptionsList by ValueDelegate<DataSourceArrayList<OptionItem>>(DataSourceArrayList<OptionItem>().apply {
    add(TextStickerQuickOption(0))
    add(TextStickerQuickOption(9))
    // The two SpaceFillItems on either side of the toggle split the free room in the bar around
    // it.
    add(SpaceFillItem(1))
    add(ToggleOption(
      8,
      TextLabels.ly_img_editor_toggler_gesture_overlay_line1,
      ImageResources.gestureOverlayIcon
    ))
    add(SpaceFillItem(1))

    add(HistoryOption(11, ImageResources.redoIcon, false))
    add(HistoryOption(12, ImageResources.undoIcon, false))
  }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  /**
   * The callback keeps fontPreviewList as a mirror of this list. Each after-change event clears
   * the previews and rebuilds them from the whole list. The two before-removal hooks do nothing,
   * so a removal is reflected only once the item is gone.
   */
  var fontList by ValueDelegate(DataSourceIdItemList<FontItem>().apply {
    addCallback(object : DataSourceArrayList.Callback {
      override fun beforeListItemRemoved(data: List<*>, index: Int) {
      }

      override fun beforeListItemsRemoved(data: List<*>, from: Int, to: Int) {
      }

      override fun listInvalid(data: List<*>) {
        // A full rebuild keeps the previews in the same order as the fonts; with fonts [A, B],
        // adding C clears the previews and refills them as A, B, C.
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }

      override fun listItemAdded(data: List<*>, index: Int) {
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }

      override fun listItemChanged(data: List<*>, index: Int) {
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }

      override fun listItemRemoved(data: List<*>, index: Int) {
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }

      override fun listItemsAdded(data: List<*>, from: Int, to: Int) {
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }

      override fun listItemsRemoved(data: List<*>, from: Int, to: Int) {
        fillFontPreviews(data, fontPreviewList.apply { clear() })
      }
    })
  }, DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  /**
   * Within this class it is written only by the fontList callback, so it starts empty until that
   * list reports a change.
   */
  var fontPreviewList by ValueDelegate(DataSourceIdItemList<FontPreviewItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  /**
   * The pipette comes first, so resolveDefaultTextColor skips it and lands on white when no
   * default is set.
   */
  var textColorList by ValueDelegate<DataSourceArrayList<ColorItem>>(DataSourceArrayList<ColorItem>().apply {
    add(ColorPipetteItem(CompositorSink.pipette))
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
  }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set
  /**
   * The same palette as textColorList with transparent inserted after the pipette, so the resolved
   * default background is transparent, which is colour 0.
   */
  var textBackgroundColorList by ValueDelegate<DataSourceArrayList<ColorItem>>(DataSourceArrayList<ColorItem>().apply {
    add(ColorPipetteItem(CompositorSink.pipette))
    add(ColorItem(CompositorSink.transparent, ColorAsset(0x00000000)))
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
  }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  /**
   * These four back the defaults below; null means "not resolved yet", and the getters fill them
   * in on first read.
   */
  private var defaultTextColorRaw by ValueDelegate<Int?>(null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  private var defaultTextBackgroundColor by ValueDelegate<Int?>(null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  private var defaultFontIdValue by ValueDelegate<String?>(null, String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
  private var defaultTextAlignmentValue by ValueDelegate(Paint.Align.CENTER, Paint.Align::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  fun isExportable(): Boolean = false

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun initProperties() {
    // The base initialisation runs first, so optionList already holds its defaults before it is
    // filtered.
    super.initProperties()
    // Option 13 is only kept for the VESDK product
    if (getProduct() != IMGLYProduct.VESDK) {
      // removeAll drops every option with value 13, not only the first match.
      optionList.removeAll { it.value == 13 }
    }
  }

  /**
   * Returns the stored id if set. Otherwise it takes the first font's itemId and caches it, so
   * later changes to fontList do not move the default. The also block stores even a null result,
   * and the elvis then throws, so an empty list or a null itemId both end in the exception.
   */
  val defaultFontId: String
    get() {
      return defaultFontIdValue ?: run {
        fontList.firstOrNull()?.itemId.also {
          defaultFontIdValue = it
        } ?: throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item or set UiConfigText.setDefaultFont(String id)")
      }
    }

  val defaultTextAlignment: Paint.Align
    get() = defaultTextAlignmentValue

  /**
   * Once resolved, the value is cached in defaultTextBackgroundColor, and later edits to
   * textBackgroundColorList do not change it.
   */
  val resolveDefaultTextBackgroundColor: Int
    get() {
      return defaultTextBackgroundColor ?: run {
        // This check ensures the loop assigns colorItem at least once, which the !! below relies
        // on.
        if (textBackgroundColorList.size <= 0) {
          throw RuntimeException("The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
        }

        // First item that is not a pipette, or the last item if all are pipettes
        var colorItem: ColorItem? = null
        // With the default list, the loop takes the pipette, goes on, takes transparent, then
        // breaks, so colour 0 is returned. A list made only of pipettes leaves the last pipette
        // selected.
        for (item in textBackgroundColorList) {
          colorItem = item
          if (item !is ColorPipetteItem) break
        }
        colorItem!!.colorAsset.color.also {
          defaultTextBackgroundColor = it
        }
      }
    }
  /**
   * Same lazy resolve-and-cache as the background colour, using textColorList and
   * defaultTextColorRaw; with the default list the pipette is skipped and white is cached.
   */
  val resolveDefaultTextColor: Int
    get() {
      return defaultTextColorRaw ?: run {
        if (textColorList.size <= 0) {
          throw RuntimeException("The UiConfigText.textColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
        }
        // First item that is not a pipette, or the last item if all are pipettes
        var colorItem: ColorItem? = null
        for (item in textColorList) {
          colorItem = item
          if (item !is ColorPipetteItem) break
        }
        colorItem!!.colorAsset.color.also {
          defaultTextColorRaw = it
        }
      }
    }

  /**
   * Replaces the contents of the existing list object rather than the property, so the preview
   * callback registered on it stays attached. It returns this so calls can be chained.
   */
  fun setFontList(fontList: List<FontItem>): UiConfigText {
    this.fontList.set(fontList)
    return this
  }

  /**
   * Create a list of font preview items
   *
   * @return The instance of the same fontPreviewItems that is given to this method
   */
  private fun fillFontPreviews(fontItems: List<*>, fontPreviewItems: DataSourceIdItemList<FontPreviewItem>): DataSourceIdItemList<FontPreviewItem> {
    // Entries that are not FontItem are skipped. Each preview copies the font's itemId and title2,
    // so a preview and its font share the same id.
    for (item in fontItems) {
      if (item is FontItem) {
        fontPreviewItems.add(FontPreviewItem(item.itemId, item.title2))
      }
    }
    return fontPreviewItems
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigText?> = object : Parcelable.Creator<UiConfigText?> {
      override fun createFromParcel(source: Parcel): UiConfigText? = UiConfigText(source)
      override fun newArray(size: Int): Array<UiConfigText?> = arrayOfNulls(size)
    }

  }
}
