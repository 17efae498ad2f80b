// Stands in for the IMG.LY PhotoEditor SDK's UiConfigAspect (ly.img.android.pesdk.ui.model.state), which is not
// served: the crop aspects the transform tool offers, and when the editor opens that tool by itself on start.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.CropResetItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class UiConfigAspect @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  enum class ForceCrop { SHOW_TOOL_NEVER, SHOW_TOOL_ALWAYS, SHOW_TOOL_WHEN_CROP_UNMATCHED }

  /** By default the reset item and one item per crop aspect that AssetConfig holds by default. */
  val aspectList: DataSourceIdItemList<AbstractIdItem> by ValueDelegate(
    DataSourceIdItemList<AbstractIdItem>().apply {
      add(CropResetItem())
      for (id in arrayOf("free", "1_1", "16_9", "9_16", "4_3", "3_4", "3_2", "2_3")) add(CropAspectItem("imgly_crop_$id"))
    }, DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true,
    arrayOf<String>(), null, null, null, null, null
  )

  var forceCropMode: ForceCrop by ValueDelegate(
    ForceCrop.SHOW_TOOL_NEVER, ForceCrop::class.java, RevertStrategy.NONE, true,
    arrayOf<String>(), null, null, null, null, null
  )

  /** Replaces the offered aspects. */
  fun setAspectList(items: List<AbstractIdItem>): UiConfigAspect {
    aspectList.set(items)
    return this
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigAspect> {
      override fun createFromParcel(source: Parcel) = UiConfigAspect(source)
      override fun newArray(size: Int): Array<UiConfigAspect?> = arrayOfNulls(size)
    }
  }
}
