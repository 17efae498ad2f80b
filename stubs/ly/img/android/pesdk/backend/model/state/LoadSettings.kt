// Stands in for the IMG.LY PhotoEditor SDK's LoadSettings (ly.img.android.pesdk.backend.model.state), which is not
// served: the picture (or video) the editor opens, by its uri.
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** The source to edit; setting it tells the editor to load it (LoadSettings.SOURCE). */
  var source: Uri? by ValueDelegate(
    null, Uri::class.java, RevertStrategy.NONE, false,
    arrayOf(SOURCE), null, null, null, null, null
  )

  public override fun clone(): Any = super.clone()

  companion object {
    const val SOURCE = "LoadSettings.SOURCE"

    @JvmField
    val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
      override fun createFromParcel(source: Parcel) = LoadSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<LoadSettings>(size)
    }
  }
}
