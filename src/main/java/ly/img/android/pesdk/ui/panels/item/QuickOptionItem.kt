package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import layouts.LayoutIds
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * QuickOptionItem is currently same as [OptionItem] but has its own item view type.
 */
open class QuickOptionItem : OptionItem {

  /**
   * Constructor for new [QuickOptionItem]. Use this if you want to display the [name].
   *
   * @param id    of the item.
   * @param name  of the item. This text will be displayed in the List item.
   * @param icon [ImageSource] of the item
   */
  constructor(@IdRes id: Int, @StringRes name: Int, icon: ImageSource) : super(id, name, icon)

  // region Parcelable

  protected constructor(parcel: Parcel) : super(parcel)

  /**
   * This view type is the only difference from OptionItem, so the adapter shows the quick option
   * layout instead.
   */
  override fun getItemViewType(): Int {
    return LayoutIds.quickOptionItem
  }

  /**
   * No extra fields are added, so OptionItem's writeToParcel covers everything and the parcel
   * constructor only delegates.
   */
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<QuickOptionItem> = object : Parcelable.Creator<QuickOptionItem> {
      override fun createFromParcel(source: Parcel): QuickOptionItem {
        return QuickOptionItem(source)
      }

      override fun newArray(size: Int): Array<QuickOptionItem?> {
        return arrayOfNulls(size)
      }
    }
  }
  // endregion
}
