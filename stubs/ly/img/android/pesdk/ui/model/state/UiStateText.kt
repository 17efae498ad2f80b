// Stands in for the IMG.LY PhotoEditor SDK's UiStateText (ly.img.android.pesdk.ui.model.state), which is not
// served: the runtime UI state of the text tool, held by the StateHandler for the text panels.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class UiStateText : ImglyState() {
    /** The text colour last chosen in the text panels (null until one is chosen). */
    var foregroundColor: Int? = null

    /** The text background colour last chosen in the text panels (null until one is chosen). */
    var backgroundColor: Int? = null
}
