/*
 * GL layer that draws through a lazily built GlObject, following the same create-then-setup flag
 * cycle as the framebuffer layer. It adds hooks on top of that cycle: onSetup runs after a setup
 * succeeds, onGlBound runs when the object is rebound, and shouldRender can skip drawing. cancel()
 * makes the current render call report failure. onPrepare and onRelease2 first let the base class
 * set its paused flag, then request an update.
 */
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest

abstract class GlObjectLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    private var glObject: GlObject? = null
    /**
     * Cleared at the start of each render call, so a cancel() made during renderContent affects
     * only that call.
     */
    private var cancelled = false

    private var createRequired = true
    private var setupRequired = true

    protected open fun shouldRender(): Boolean {
        return true
    }

    open fun onGlBound() { }

    override fun onRelease2() {
        super.onRelease2()
        requestUpdate()
    }

    override fun onPrepare() {
        super.onPrepare()
        requestUpdate()
    }


    protected abstract fun renderContent(requested: OperationRequest)

    protected open fun onSetup() { }

    /**
     * Setting this to true forces setup to run again on the next render call.
     */
    protected fun setSetupRequired(setupRequired: Boolean) {
        this.setupRequired = setupRequired
    }


    open fun isReady(): Boolean {
        return !setupRequired
    }

    fun cancel() {
        cancelled = true
    }


    fun render(requested: OperationRequest): Boolean {
        cancelled = false

        if (createRequired) {
            createRequired = false
            setupRequired = true
            glObject = object : GlObject() {
                override fun onRebound() {
                    super.onRebound()
                    createRequired = true
                    setupRequired = true
                    // Runs after both flags are reset, so the next render call builds and sets up
                    // again.
                    onGlBound()
                }

                override fun onRelease() {
                    createRequired = true
                    setupRequired = true
                }
            }
            setupInits.forEach { it.initialize() }
        }

        if (setupRequired) {
            setupRequired = !setup()
            // onSetup runs only when a setup attempt succeeds.
            if (!setupRequired) {
                onSetup()
            }
        }

        if (!setupRequired) {
            // When shouldRender() is false, nothing is drawn, but the call still returns true
            // unless it was cancelled.
            if (shouldRender()) {
                renderContent(requested)
            }
            return !cancelled
        }
        return false
    }

    /** Renders the layer for an operation (RoxLayerCombineOperation's name for render). */
    fun drawLayer(requested: OperationRequest): Boolean = render(requested)

    /**
     * Drops the GlObject reference when the layer is finalized.
     */
    protected fun finalize() {
        glObject = null
    }
}
