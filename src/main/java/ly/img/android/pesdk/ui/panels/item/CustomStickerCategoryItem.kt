/*
 * Sticker category list item that carries the CustomStickersFragment subclass to show for its
 * category. It uses the custom sticker category view type and is always selectable. Here it can
 * only be built from a Parcel, with the class stored as a Serializable after the parent's fields.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

import stickerui.StickerViewType

open class CustomStickerCategoryItem : AbstractIdItem {

  val stickerFragmentClass: Class<out CustomStickersFragment>

  override fun getItemViewType(): Int =
    StickerViewType.customStickerCategory

  override fun isSelectable(): Boolean {
    return true
  }

  @SuppressWarnings(value = ["unchecked"])
  constructor(parcel: Parcel) : super(parcel) {
    // The cast checks only that a Class was read. Whether that class extends
    // CustomStickersFragment is not verified here.
    stickerFragmentClass = parcel.readSerializable() as Class<out CustomStickersFragment>
  }

  //region Parcelable Methode
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeSerializable(stickerFragmentClass)
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<CustomStickerCategoryItem> =
      object : Parcelable.Creator<CustomStickerCategoryItem> {
        override fun createFromParcel(source: Parcel): CustomStickerCategoryItem {
          return CustomStickerCategoryItem(source)
        }

        override fun newArray(size: Int): Array<CustomStickerCategoryItem?> {
          return arrayOfNulls(size)
        }
      }
  }
  //endregion

}
