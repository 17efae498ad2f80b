// Stands in for the IMG.LY PhotoEditor SDK's UiConfigTextDesign (ly.img.android.pesdk.ui.model.state), which is
// not served: the text designs and the colors the text design tool offers.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class UiConfigTextDesign @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The list starts empty in this stub, unlike the IMG.LY SDK, where the text design tool offers
   * its default designs unless the list is replaced.
   */
  val textDesignList: DataSourceIdItemList<TextDesignItem> by ValueDelegate(
    DataSourceIdItemList<TextDesignItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf<String>(), null, null, null, null, null
  )

  val colorAssets: ArrayList<ColorItem> by ValueDelegate(
    ArrayList<ColorItem>(), ArrayList::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf<String>(), null, null, null, null, null
  )

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigTextDesign> {
      override fun createFromParcel(source: Parcel) = UiConfigTextDesign(source)
      override fun newArray(size: Int): Array<UiConfigTextDesign?> = arrayOfNulls(size)
    }
  }
}
