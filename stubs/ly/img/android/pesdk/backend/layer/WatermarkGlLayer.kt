package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest

/**
 * Stand-in for the WatermarkGlLayer of the IMG.LY SDK, which is not served; the GL renderer is not
 * rebuilt: it keeps the bounds it is given and draws nothing (RoxLayerCombineOperation renders it
 * last while the export carries a watermark).
 */
class WatermarkGlLayer(stateHandler: StateHandler) : GlObjectLayer(stateHandler) {
    private val bounds = Rect()

    override fun setup(): Boolean = true

    override fun renderContent(requested: OperationRequest) {}

    override fun hasChanges(): Boolean = false

    override fun onBoundsChanged(rect: Rect) {
        bounds.set(rect)
    }
}
