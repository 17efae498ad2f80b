/*
 * Brush option whose thumbnail is a color swatch: a ColorFillSource built from base and overlay
 * images is rendered with the stored color. It reports no image source and is never selectable.
 * Its color survives parceling after the parent's fields.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import resources.ImageResources

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.utils.ColorFillSource

import brushresources.BrushLabels

class BrushColorOption : BrushOption {

  private var color: Int = 0
  /**
   * This source is not parceled. Each instance, including one rebuilt from a Parcel, creates its
   * own.
   */
  private val colorFillSource =
    ColorFillSource(ImageSource.create(ImageResources.colorFillBase), ImageSource.create(ImageResources.colorFillOverlay))

  constructor(id: Int, color: Int) : super(id, BrushLabels.brushColor) {
    this.color = color
  }

  override fun isSelectable(): Boolean {
    return false
  }

  /**
   * maxWidth is not used here; the size of the result comes from ColorFillSource.render.
   */
  override fun getThumbnailOfSize(maxWidth: Int): Bitmap {
    return colorFillSource.render(color)
  }

  override fun hasImageSource(): Boolean {
    return false
  }


  /**
   * This changes only the stored value. The next getThumbnailOfSize call renders the new color.
   */
  fun setColor(color: Int) {
    this.color = color
  }

  //region Parcelable Methode
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(this.color)
  }

  constructor(parcel: Parcel) : super(parcel) {
    this.color = parcel.readInt()
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<BrushColorOption> = object : Parcelable.Creator<BrushColorOption> {
      override fun createFromParcel(source: Parcel): BrushColorOption? {
        return BrushColorOption(source)
      }

      override fun newArray(size: Int): Array<BrushColorOption?> {
        return arrayOfNulls(size)
      }
    }
  }
  //endregion
}
