// Stand-in for AbsGlView (ly.img.android.pesdk.backend.views.abstracts) of the IMG.LY SDK, which is not served: the GL
// surface view of the editor, bound to the editor's StateHandler like StateView.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import ly.img.android.opengl.egl.GLSurfaceView
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class AbsGlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GLSurfaceView(context, attrs, defStyleAttr) {
    private var handler: StateHandler? = null
    private var cachedShowState: EditorShowState? = null

    val stateHandler: StateHandler
        @JvmName("stateHandler") get() = getStateHandler()

    val showState: EditorShowState
        @JvmName("showState") get() = getShowState()

    /** The StateHandler of the editor the view sits in (a new one in edit mode). */
    fun getStateHandler(): StateHandler =
        handler ?: (if (isInEditMode) StateHandler(context) else StateHandler.findInContext(context)).also { handler = it }

    fun getShowState(): EditorShowState =
        cachedShowState ?: getStateHandler().getStateModel(EditorShowState::class.java).also { cachedShowState = it }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onStateHandlerAttached(getStateHandler())
        getStateHandler().registerListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        getStateHandler().unregisterListener(this)
        onStateHandlerDetached(getStateHandler())
    }

    protected open fun onStateHandlerAttached(stateHandler: StateHandler) {}

    protected open fun onStateHandlerDetached(stateHandler: StateHandler) {}
}
