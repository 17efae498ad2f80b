/*
 * Draws a layer with OpenGL. It builds its GL state lazily, runs setup, may draw the background
 * texture as a full quad, and then hands drawing to the subclass's renderContent. Two flags
 * control render: createRequired builds a GlObject and re-runs every registered SetupInit, and
 * setupRequired stays true until setup() succeeds. The GlObject's rebound and release callbacks
 * set both flags back to true, so the next render call creates and sets everything up again.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlLayerUtils
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import programs.DefaultShapeDrawProgram

abstract class GlFramebufferLayer(
        stateHandler: StateHandler
) : GlLayerBase(stateHandler) {

    private var framebuffer: GlLayerUtils? = null
    private var drawer: DefaultShapeDrawProgram? = null
    private var glObject: GlObject? = null
    private var renderFailed = false

    /**
     * Both flags start true, so the first render call goes through creation and setup.
     */
    private var createRequired = true
    private var setupRequired = true

    abstract fun requiresBackground(): Boolean

    /** RoxLayerCombineOperation's names for requiresBackground and render. */
    fun needsBackgroundTexture(): Boolean = requiresBackground()
    fun drawLayer(requested: OperationRequest, backgroundTexture: GlTexture?): Boolean = render(requested, backgroundTexture)

    override fun setup(): Boolean {
        // This setup always returns true, so the first attempt clears setupRequired.
        framebuffer = GlLayerUtils(GlLayerUtils.DEFAULT_VERTICES, true)
        drawer = DefaultShapeDrawProgram()
        return true
    }



    protected abstract fun renderContent(requested: OperationRequest, backgroundTexture: GlTexture?)

    fun render(requested: OperationRequest, backgroundTexture: GlTexture?): Boolean {
        renderFailed = false
        if (createRequired) {
            createRequired = false
            // A newly built GlObject must always be followed by setup, so this flag is forced back
            // to true.
            setupRequired = true

            glObject = object : GlObject() {
                override fun onRebound() {
                    super.onRebound()
                    createRequired = true
                    setupRequired = true
                }

                override fun onRelease() {
                    createRequired = true
                    setupRequired = true
                }
            }
            // Each SetupInit value is computed again after every creation, not only once.
            setupInits.forEach { it.initialize() }
        }

        if (setupRequired) {
            // A failed setup leaves the flag true, so the next render call tries again.
            setupRequired = !setup()
        }

        if (!setupRequired) {

            // The background is drawn before renderContent, so the content goes on top of it. The
            // step is skipped when show state lacks flag 16 or there is no texture.
            if (showState.hasFlag(16) && backgroundTexture != null) {
                this.framebuffer!!.enable(this.drawer!!)
                this.drawer!!.setTexture(backgroundTexture)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                this.framebuffer!!.disable()
            }

            renderContent(requested, backgroundTexture)

            return !renderFailed
        }

        // Returns false when setup has not succeeded, and nothing is drawn.
        return false
    }

}
