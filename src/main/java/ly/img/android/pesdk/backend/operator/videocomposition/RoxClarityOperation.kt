/*
 * Applies a clarity effect by drawing the source through a clarity shader into a reused frame
 * buffer. All GPU work is skipped when the clarity value is exactly zero. The shader gets the
 * source, a one-pixel step in each axis and the clarity value. It also gets a color matrix whose
 * saturation and contrast terms scale with that value. The request is recycled right after the
 * source is fetched.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.graphics.ColorMatrix
import delegates.PropertyDelegate
import javax.microedition.khronos.opengles.GL10
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.ColorMatrixUtils
import shader.GlProgramClarity

class RoxClarityOperation : RoxGlOperation() {

    private val memoryFactor = 1F
    private val clarityProgram: GlProgramClarity by PropertyDelegate { GlProgramClarity() }
    private val frameBufferTexture: GlFrameBufferTexture by PropertyDelegate {
        GlFrameBufferTexture().apply {
            setFilter(GL10.GL_LINEAR)
        }
    }
    private val settings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }

    private val colorMatrix = ColorMatrix()

    override fun doOperation(requested: OperationRequest): GlTexture {
        val request = Request.obtain(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()
        val clarity = settings.d0()
        // Exact comparison, so any nonzero value, however small or negative, goes through the
        // shader.
        if (clarity == 0F) return source

        val frameBufferTexture = frameBufferTexture
        frameBufferTexture.matchSize(source)
        try {
            frameBufferTexture.beginDraw(true, 0)
            val activeClarity = settings.d0()
            val clarityProgram = clarityProgram
            clarityProgram.x()
            clarityProgram.C(source)
            // Texel step taken from the requested output size; a 1920x1080 request gives about
            // 0.00052 by 0.00093.
            clarityProgram.D(1F / requested.width, 1F / requested.height)
            clarityProgram.z(activeClarity)
            colorMatrix.reset()
            // Saturation falls and contrast rises in proportion to clarity: at 1 the arguments are
            // -0.3 and 0.1, and at -1 both signs flip.
            colorMatrix.postConcat(ColorMatrixUtils.saturationMatrix(-.3f * activeClarity))
            colorMatrix.postConcat(ColorMatrixUtils.contrastMatrix(.1f * activeClarity))
            clarityProgram.E(colorMatrix)
            clarityProgram.g()
        } catch (e: Exception) {
            // Failures are logged only; the frame buffer is still closed and returned.
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }
        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override val estimatedMemoryConsumptionFactor get() = memoryFactor

}
