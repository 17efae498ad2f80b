package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import layouts.LayoutIds

import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * Use this optionItem together with SeekBarSlider
 *
 */
open class AdjustOption : OptionItem {
  /**
   * The min progress value.
   *
   */
  val minValue: Float
  /**
   * The max progress value.
   */
  val maxValue: Float

  /**
   * @param id    The stringId
   * @param name  The string resource id of the name
   * @param icon  The icons drawable image source
   * @param from  The min progress interval of the AdjustOption, -1f by default
   * @param to    The max progress interval of the AdjustOption, 1f by default.
   */
  @JvmOverloads
  constructor(id: Int, name: Int, icon: ImageSource, from: Float = -1f, to: Float =
    1f) : super(id, name, icon) {
    // The range is stored exactly as given. With the defaults the range is -1f to 1f, with 0f in
    // the middle.
    this.minValue = from
    this.maxValue = to
  }

  override fun getItemViewType(): Int = LayoutIds.optionItem

  override fun isSelectable(): Boolean {
    // Every adjust option can be selected.
    return true
  }

  //region Parcelable Methode
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Written after the parent's fields, min before max. The parcel constructor reads them in this
    // order, so swapping them here would swap the bounds.
    dest.writeFloat(minValue)
    dest.writeFloat(maxValue)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    this.minValue = parcel.readFloat()
    this.maxValue = parcel.readFloat()
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<AdjustOption> = object : Parcelable.Creator<AdjustOption> {
      override fun createFromParcel(source: Parcel): AdjustOption? {
        return AdjustOption(source)
      }

      override fun newArray(size: Int): Array<AdjustOption?> {
        return arrayOfNulls(size)
      }
    }
  }

  //endregion
}
