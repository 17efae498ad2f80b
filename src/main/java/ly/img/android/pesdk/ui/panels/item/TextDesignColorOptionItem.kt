package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.utils.ColorFillSource
import resources.ImageResources
import textresources.TextLabels

/**
 * TextDesignColorOptionItem is an [OptionItem] which displays a color.
 */
class TextDesignColorOptionItem : OptionItem {
  private var color: Int = 0
  /**
   * Created for each instance and not parcelled; it is rebuilt when the item is unparcelled.
   */
  private val colorFillSource = ColorFillSource(ImageSource.create(ImageResources.colorFillBase),
      ImageSource.create(ImageResources.colorFillOverlay))

  /**
   * Constructor
   *
   * @param id    of the new OptionItem.
   * @param color is the color which will be displayed
   */
  constructor(@IdRes id: Int, color: Int) : super(id, TextLabels.textColorTitle) {
    this.color = color
  }

  /**
   * The colour is read after the superclass fields, mirroring writeToParcel.
   */
  constructor(parcel: Parcel) : super(parcel) {
    color = parcel.readInt()
  }

  /**
   * Returns whether this [TextDesignColorOptionItem] can be selected.
   *
   * @return always false.
   */
  override fun isSelectable(): Boolean {
    return false
  }

  /**
   * maxWidth is ignored; the bitmap is the fill shape tinted with the current colour.
   */
  override fun getThumbnailOfSize(maxWidth: Int): Bitmap {
    return colorFillSource.render(color)
  }

  /**
   * This item has no ImageSource of its own; its image is the coloured bitmap from
   * getThumbnailOfSize.
   */
  override fun hasImageSource(): Boolean {
    return false
  }

  /**
   * Sets the color which will be displayed.
   *
   * @param color for the color
   */
  fun setColor(color: Int) {
    // Nothing is redrawn here; the next getThumbnailOfSize call uses the new colour.
    this.color = color
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(color)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignColorOptionItem> = object : Parcelable.Creator<TextDesignColorOptionItem> {
      override fun createFromParcel(source: Parcel): TextDesignColorOptionItem {
        return TextDesignColorOptionItem(source)
      }

      override fun newArray(size: Int): Array<TextDesignColorOptionItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
