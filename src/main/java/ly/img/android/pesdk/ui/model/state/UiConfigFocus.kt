/*
 * Holds the focus panel's option list as a delegated, parcelable setting. CREATOR lets instances
 * be rebuilt from a Parcel through the constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FocusOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * The model that is responsible for the focus options.
 */
open class UiConfigFocus constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The allocation of all focus options.
   */
  var optionList: DataSourceArrayList<FocusOption> by ValueDelegate(
    DataSourceArrayList<FocusOption>().apply {
      // There are five entries, numbered 0 to 4 in the order they are added. Because optionList is
      // a var, the whole list can be replaced.
      add(FocusOption(0))
      add(FocusOption(1))
      add(FocusOption(2))
      add(FocusOption(3))
      add(FocusOption(4))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  companion object {

    // @JvmField makes CREATOR a static field, as Parcelable requires.
    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigFocus> = object : Parcelable.Creator<UiConfigFocus> {

      // The parcel goes to the constructor, which hands it to ImglySettings for restoring.
      override fun createFromParcel(source: Parcel): UiConfigFocus {
        return UiConfigFocus(source)
      }

      override fun newArray(size: Int): Array<UiConfigFocus?> {
        return arrayOfNulls(size)
      }
    }
  }
}
