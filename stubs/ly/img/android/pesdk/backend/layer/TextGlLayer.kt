package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest

/**
 * Stand-in for the TextGlLayer of the IMG.LY SDK, which is not served; the GL renderer is not
 * rebuilt: it follows the image flip and the show state (TextLayerCalls) and draws nothing.
 */
open class TextGlLayer(stateHandler: StateHandler) : GlObjectLayer(stateHandler) {
    protected val bounds = Rect()
    var isImageFlipped = false
        private set

    open fun syncFlipState(transformSettings: TransformSettings) {
        isImageFlipped = transformSettings.horizontalFlip
        requestUpdate()
    }

    override fun setup(): Boolean = true

    override fun renderContent(requested: OperationRequest) {}

    override fun hasChanges(): Boolean = false

    override fun onBoundsChanged(rect: Rect) {
        bounds.set(rect)
        requestUpdate()
    }
}
