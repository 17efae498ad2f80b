// Stands in for the IMG.LY SDK's BackgroundRemovalSettings (ly.img.android.pesdk.backend.model.state), which is not served.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Whether the background of the image is removed; a change dispatches
 * BackgroundRemovalSettings.REMOVE_BACKGROUND (main menu toggle).
 */
open class BackgroundRemovalSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  var removeBackground: Boolean by ValueDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
    arrayOf("BackgroundRemovalSettings.REMOVE_BACKGROUND"), null, null, null, null, null)

  fun toggleRemoveBackground() {
    removeBackground = !removeBackground
  }
}
