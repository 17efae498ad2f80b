// Stand-in for GLSurfaceView (ly.img.android.opengl.egl) of the IMG.LY SDK, which is not served: the surface view that
// hosts the editor's GL rendering. It keeps the render requests, the frame rate and the surface state; its GL thread
// runs the queued GL tasks and renders each requested frame while rendering is allowed (GL itself draws nothing).
package ly.img.android.opengl.egl

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

abstract class GLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    /** Whether frames may be rendered while the view is not attached (for an export). */
    open val allowBackgroundRender: Boolean
        get() = false

    /** Frames per second the content (a video) asks for; 0 is "as often as requested". */
    var frameRate = 0f
        private set
    /** A frame was requested and not yet rendered. */
    var isRenderPending = false
        private set
    var renderSettingsVersion = 0
        private set
    private var operatorAttached = false

    init {
        setWillNotDraw(false)
    }

    /** Renders one frame on the GL thread. */
    abstract fun onGlRender()

    /** Builds the render chain once the view has a size; false while it can't yet. */
    abstract fun attachRoxOperator(): Boolean

    /** The editor is paused: no frames until [onResume]. */
    var isPaused = false
        private set

    fun isRenderAllowed(): Boolean = !isPaused && (isAttachedToWindow || allowBackgroundRender)

    open fun onPause() {
        isPaused = true
    }

    open fun onResume() {
        isPaused = false
        requestRender(false)
    }

    /** Asks for a frame; [render] asks for it at once rather than at the next vsync. */
    open fun requestRender(render: Boolean) {
        if (!operatorAttached) operatorAttached = attachRoxOperator()
        isRenderPending = true
        if (operatorAttached && isRenderAllowed()) glThread.execute {
            if (isRenderPending && isRenderAllowed()) {
                isRenderPending = false
                ly.img.android.opengl.canvas.GlObject.runGlTasks()
                onGlRender()
            }
        }
    }

    /** The view's GL thread: frames and GL tasks run on it one after the other. */
    private val glThread by lazy {
        java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "GLThread").apply { isDaemon = true } }
    }

    fun setFrameRate(frameRate: Float) {
        this.frameRate = frameRate
    }

    /** The render settings (size, color format) changed: the surface is set up again on the next frame. */
    fun updateRenderSettings() {
        renderSettingsVersion++
        requestRender(false)
    }

    /** The surface was lost: the render chain is built again on the next request. */
    fun resetSurface() {
        operatorAttached = false
        requestRender(false)
    }
}
