package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest

/**
 * Stand-in for the FrameGlLayer of the IMG.LY SDK, which is not served; the GL renderer is not
 * rebuilt: it tracks when the frame config must be reloaded and the frame redrawn (FrameLayerCalls)
 * and draws nothing.
 */
open class FrameGlLayer(stateHandler: StateHandler) : GlObjectLayer(stateHandler) {
    protected val bounds = Rect()
    var isConfigDirty = true
        private set
    var isDrawingDirty = true
        private set

    /** The frame asset, scale or crop changed: the frame is laid out again on the next render. */
    open fun reloadFrameConfig() {
        isConfigDirty = true
        isDrawingDirty = true
        requestUpdate()
    }

    /** The opacity, aspect or crop position changed: the frame is drawn again. */
    open fun invalidateFrameDrawing() {
        isDrawingDirty = true
        requestUpdate()
    }

    override fun setup(): Boolean = true

    override fun renderContent(requested: OperationRequest) {
        isConfigDirty = false
        isDrawingDirty = false
    }

    override fun hasChanges(): Boolean = false

    override fun onBoundsChanged(rect: Rect) {
        bounds.set(rect)
        reloadFrameConfig()
    }
}
