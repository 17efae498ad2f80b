// Stands in for the IMG.LY PhotoEditor SDK's UiConfigComposition (ly.img.android.pesdk.ui.model.state), which is
// not served: settings of the video composition tool's UI.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class UiConfigComposition @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** Whether the user may add video clips to the composition. */
  var allowAddVideoClips: Boolean by ValueDelegate(
    true, Boolean::class.javaObjectType, RevertStrategy.NONE, true,
    arrayOf<String>(), null, null, null, null, null
  )

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigComposition> {
      override fun createFromParcel(source: Parcel) = UiConfigComposition(source)
      override fun newArray(size: Int): Array<UiConfigComposition?> = arrayOfNulls(size)
    }
  }
}
