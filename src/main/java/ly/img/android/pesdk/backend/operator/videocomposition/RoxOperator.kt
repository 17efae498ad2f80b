package ly.img.android.pesdk.backend.operator.videocomposition

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Builds the editor's render chain from the operation classes that are required (by the show or save state) and
 * those that are available (the SDK's operation stack), in the order of the available list, and renders it.
 */
class RoxOperator(private val stateHandler: StateHandler, val isExport: Boolean) {

    /** Told when an operation changed, so a new frame should be rendered. */
    interface Callback {
        fun onRenderRequested()
    }

    private val required = LinkedHashSet<Class<out RoxOperation>>()
    private val operations = ArrayList<RoxOperation>()
    private var callback: Callback? = null
    private var chainDirty = true

    fun addRequiredOperations(vararg types: Class<out RoxOperation>) {
        required.addAll(types)
        chainDirty = true
    }

    /** Operations in chain order, one of each class. */
    fun addAvailableOperations(vararg types: Class<out RoxOperation>) {
        for (type in types) {
            if (operations.none { it.javaClass == type }) {
                operations += type.getConstructor().newInstance().also {
                    it.bindStateHandler(stateHandler)
                    it.operator = this
                }
            }
        }
        chainDirty = true
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    private fun link() {
        if (!chainDirty) return
        chainDirty = false
        var previous: RoxOperation? = null
        for (operation in operations) {
            operation.sourceOperation = previous
            previous?.nextOperation = operation
            previous = operation
        }
        previous?.nextOperation = null
    }

    internal fun onOperationDirty() {
        callback?.onRenderRequested()
    }

    /** Renders the whole chain for the show state's stage (the full frame if [isFinal]); returns the last answer. */
    fun render(isFinal: Boolean): SourceResultI? {
        link()
        val last = operations.lastOrNull() ?: return null
        val showState = stateHandler.getStateModel(EditorShowState::class.java)
        val request = Request.obtain()
        val stage = showState.getStageRect()
        request.setSize(showState.getStageWidth().coerceAtLeast(1), showState.getStageHeight().coerceAtLeast(1))
        request.region.set(showState.getImageRect())
        request.outputRect.set(stage)
        request.transformation.set(showState.getTransformMatrix())
        request.isFinal = isFinal
        request.isPreviewMode = !isExport
        request.isFullscreen = true
        return try {
            last.render(request)
        } finally {
            request.recycle()
        }
    }

    fun onRelease() {
        operations.forEach { it.onOperatorReleased() }
    }
}
