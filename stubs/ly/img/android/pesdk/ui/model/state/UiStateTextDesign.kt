// Stands in for the IMG.LY PhotoEditor SDK's UiStateTextDesign (ly.img.android.pesdk.ui.model.state), which is not
// served: the text design tool's last choices (color and design id), kept while the editor runs.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class UiStateTextDesign : ImglyState() {
  var color: Int = 0
  var selectedId: String? = null
}
