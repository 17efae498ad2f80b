/*
 * Option item for the brush tool that always uses the generic option item layout and reports
 * having an image source. It adds no fields, so parceling passes straight through to OptionItem,
 * and the creator simply rebuilds the item from the parcel.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import layouts.LayoutIds

import ly.img.android.pesdk.backend.decoder.ImageSource

open class BrushOption : OptionItem {

  override fun getItemViewType(): Int = LayoutIds.optionItem

  constructor(id: Int, name: Int) : super(id, name)

  constructor(id: Int, name: Int, thumbnailSource: ImageSource) : super(id, name,
    thumbnailSource)

  /**
   * Selectability depends on the inherited value field: one specific value makes this item
   * non-selectable.
   */
  override fun isSelectable(): Boolean {
    return value != 6
  }

  //region Parcelable Methode
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
  }

  constructor(parcel: Parcel) : super(parcel)

  override fun hasImageSource(): Boolean {
    return true
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<BrushOption> = object : Parcelable.Creator<BrushOption> {
      override fun createFromParcel(source: Parcel): BrushOption? {
        return BrushOption(source)
      }

      override fun newArray(size: Int): Array<BrushOption?> {
        return arrayOfNulls(size)
      }
    }
  }
  //endregion
}
