/*
 * Base class for GL layers. It keeps a working copy of the show state's transform matrix and
 * limits update requests to one per main-thread turn. It also lets subclasses declare SetupInit
 * values, which register themselves in setupInits. The shown render methods of the subclasses call
 * initialize on each SetupInit when they create their GL object, before running setup.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import kotlin.reflect.KProperty
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ScreenEvent
import ly.img.android.pesdk.utils.ThreadUtils

abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {


    object NotInitialized

    /**
     * get returns whatever the most recent initialize() call produced, so callers must read it
     * only after render has initialized it.
     */
    inner class SetupInit<T>(private val initializer: () -> T) {
        private var value: Any? = NotInitialized

        init {
            setupInits.add(this)
        }

        fun get(): T {
            return value as T
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return get()
        }


        fun initialize() {
            value = initializer()
        }

        override fun toString(): String {
            return get().toString()
        }

    }


    @Volatile
    private var updatePending = false

    /**
     * updateFromShowState copies into this same instance, so any reference to chunk stays current.
     */
    protected var chunk: TransformMatrix = showState.obtainTransformMatrix()
    /**
     * Worked out once, on first use: the layer counts as headless when show state has no render
     * view.
     */
    private val headlessLazy by lazy { showState.getRenderView() == null }
    protected fun isHeadless(): Boolean = headlessLazy

    abstract fun setup(): Boolean
    override fun onScreenEvent(event: ScreenEvent) {}
    override fun handleTouchEvent(event: ScreenEvent): Boolean {
        return false
    }
    override fun isTouchable(): Boolean = true

    @Volatile
    private var canUpdate = true

    /**
     * Runs on the main thread. It reopens the gate and replays at most one request that arrived
     * while the gate was closed.
     */
    private val updateRunnable = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            canUpdate = true
            if (updatePending) {
                updatePending = false
                requestUpdate()
            }
        }
    }

    val resources: Resources
        get() = AppContext.getAppResource()

    open fun updateFromShowState(showState: EditorShowState) {
        val transformation = showState.obtainTransformMatrix()
        chunk.set(transformation)
        // The temporary matrix is recycled only after its values are copied into chunk.
        transformation.recycle()
    }

    /**
     * The first call renders and closes the gate. Later calls only set updatePending until
     * updateRunnable runs. For example, three calls in one turn give two updates: one right away
     * and one replayed.
     */
    open fun requestUpdate() {
        if (canUpdate) {
            canUpdate = false
            if (isVisible()) {
                flushShowState()
            }
            showState.requestRendering()
            ThreadUtils.runOnMainThread(updateRunnable)
        } else {
            updatePending = true
        }
    }

    /**
     * This list is initialized in the base constructor, so SetupInit delegates declared in
     * subclasses can add themselves to it.
     */
    protected val setupInits = mutableListOf<SetupInit<*>>()
}
