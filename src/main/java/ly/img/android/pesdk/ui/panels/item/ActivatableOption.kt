/*
 * Toggle option with an extra activated flag. The flag is pushed onto the bound view's activated
 * state and is carried through parceling after the parent's fields.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View

import layouts.LayoutIds

import ly.img.android.pesdk.backend.decoder.ImageSource

open class ActivatableOption : ToggleOption {

  var isActivated: Boolean = false

  @JvmOverloads
  constructor(
    id: Int, name: Int,
    imageRes: Int,
    activated: Boolean = false,
    layoutRes: Int = LayoutIds.activatableOptionItem) : super(id, name, ImageSource.create
  (imageRes), true, layoutRes) {
    this.isActivated = activated
  }

  override fun onBind(view: View) {
    super.onBind(view)

    // The flag reaches the view only here, so a change to isActivated shows only after the item is
    // bound again.
    view.isActivated = isActivated
  }

  //region Parcelable Methode
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(if (isActivated) 1 else 0)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    // The read order must match writeToParcel: parent fields first, then this int. A value of 1
    // means activated, and any other value means not activated.
    isActivated = parcel.readInt() == 1
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ActivatableOption> =
      object : Parcelable.Creator<ActivatableOption> {
        override fun createFromParcel(source: Parcel): ActivatableOption {
          return ActivatableOption(source)
        }

        override fun newArray(size: Int): Array<ActivatableOption?> {
          return arrayOfNulls(size)
        }
      }
  }
  //endregion
}
