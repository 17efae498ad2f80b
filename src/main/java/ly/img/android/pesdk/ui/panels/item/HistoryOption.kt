/*
 * Toggle option for history controls whose enabled state starts equal to the active flag passed
 * in. It adds no fields, so parceling relies on ToggleOption.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

open class HistoryOption : ToggleOption {

  constructor(id: Int, imageRes: Int, active: Boolean) : super(id, imageRes, active) {
    // An inactive history option therefore starts out disabled.
    setEnabled(active)
  }

  //region Parcelable Methode
  override fun describeContents(): Int {
    return 0
  }

  protected constructor(parcel: Parcel) : super(parcel)

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<HistoryOption> = object : Parcelable.Creator<HistoryOption> {
      override fun createFromParcel(source: Parcel): HistoryOption? {
        return HistoryOption(source)
      }

      override fun newArray(size: Int): Array<HistoryOption?> {
        return arrayOfNulls(size)
      }
    }
  }
  //endregion
}
