package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import androidx.annotation.Keep
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerAware
import ly.img.android.pesdk.backend.views.CanvasOverlay

abstract class LayerBase @Keep constructor(override var stateHandler: StateHandler) :
        CanvasOverlay,
        LayerHooks,
        StateHandlerAware {


    private var isVisible = false
    protected var attached = false
    protected var paused = false
    private val showStateLazy by lazy { stateHandler.getStateModel(EditorShowState::class.java) }




    override fun onPrepare() {
        paused = true
    }

    override fun onRelease2() {
        paused = false
    }

    override fun onDraw(canvas: Canvas) {}

    override fun isEditable(): Boolean {
        if (attached) {
            attached = false
            stateHandler.unregisterListener(this)
            onDetachedFromUI(stateHandler)
            return true
        }
        return false
    }

    override fun isResizable(): Boolean {
        if (!attached) {
            attached = true
            onAttachedToUI(stateHandler)
            stateHandler.registerListener(this)
            return true
        }
        return false
    }

    @Keep
    protected open fun onAttachedToUI(stateHandler: StateHandler) {}

    @Keep
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

    override fun setViewSize(w: Int, h: Int) {}
    open fun setVisible(isVisible: Boolean) {
        this.isVisible = isVisible
    }

    override fun isVisible(): Boolean = isVisible

    protected val showState: EditorShowState
        get() = showStateLazy

    @JvmField
    protected var density: Float = AppContext.getAppResource().displayMetrics.density

    fun flushShowState() {
        showState.flush()
    }

    /** The display density, as the layers' dp sizes use it. */
    protected val uiDensity: Float
        get() = density

    /** Has the view repaint the layers' canvas UI (onDraw). */
    fun invalidateUi() {
        showState.getRenderView()?.postInvalidate()
    }

    /** Whether the layer paints UI on the view's canvas (onDraw) besides its GL content. */
    private var drawsUi = false

    fun setWillDrawUi(willDrawUi: Boolean) {
        drawsUi = willDrawUi
    }

    fun willDrawUi(): Boolean = drawsUi

    /** A static layer does not change from frame to frame; none is, unless a layer says so. */
    open fun isStaticLayer(): Boolean = false

}
