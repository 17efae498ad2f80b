/*
 * Renders a color-adjusted copy of the source frame on the GPU, or hands back the source untouched
 * when the settings check fails. Each call gets a pooled request, fetches the upstream texture and
 * recycles the request. It then draws the source through the adjust shader into a frame buffer
 * sized to match it. The shader program and frame buffer are created once through PropertyDelegate
 * and reused, so each call overwrites the texture returned by the previous one.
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
import shader.GlProgramAdjust

class RoxAdjustOperation : RoxGlOperation() {

    private val memoryFactor = 1F
    private val adjustProgram: GlProgramAdjust by PropertyDelegate { GlProgramAdjust() }
    private val frameBufferTexture: GlFrameBufferTexture by PropertyDelegate {
        GlFrameBufferTexture().apply {
            setFilter(GL10.GL_LINEAR)
        }
    }
    /**
     * Looked up from the state handler on first access, which happens inside doOperation.
     */
    private val settings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }

    /**
     * Shared scratch matrix whose contents are replaced on every frame by computeColorMatrix.
     */
    private val colorMatrix = ColorMatrix()

    override fun doOperation(requested: OperationRequest): GlTexture {
        val request = Request.obtain(requested)
        val source = requestSourceAsTexture(request)
        // The request is recycled as soon as the source is fetched and is not touched afterwards.
        request.recycle()
        // On this path no draw and no frame buffer resize happen; the caller gets the upstream
        // texture itself.
        if (!settings.E()) return source

        val frameBufferTexture = frameBufferTexture
        // Resizing before drawing keeps the output the same dimensions as the input.
        frameBufferTexture.matchSize(source)
        try {
            frameBufferTexture.beginDraw(true, 0)
            val adjustProgram = adjustProgram
            adjustProgram.x()
            adjustProgram.E(source)
            adjustProgram.z(settings.b0())
            adjustProgram.H(settings.o0())
            adjustProgram.G(settings.n0())
            adjustProgram.C(settings.i0())
            adjustProgram.F(settings.l0())
            adjustProgram.D(settings.j0())
            adjustProgram.I(computeColorMatrix(settings, colorMatrix))
            adjustProgram.g()
        } catch (e: Exception) {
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

    /**
     * Resets the matrix to identity and post-concatenates four matrices in a fixed order, so each
     * acts on the output of the ones before it; changing the order changes the result. The same
     * instance passed in is returned.
     */
    fun computeColorMatrix(
        settings: ColorAdjustmentSettings,
        colorMatrix: ColorMatrix): ColorMatrix {
        colorMatrix.reset()
        val normalizedBrightness = settings.g0()
        val normalizedContrast = settings.f0()
        val normalizedSaturation = settings.k0()
        val hue = settings.c0()
        colorMatrix.postConcat(ColorMatrixUtils.brightnessMatrix(normalizedBrightness))
        colorMatrix.postConcat(ColorMatrixUtils.saturationMatrix(normalizedSaturation))
        colorMatrix.postConcat(ColorMatrixUtils.contrastMatrix(normalizedContrast))
        colorMatrix.postConcat(ColorMatrixUtils.hueMatrix(hue))
        return colorMatrix
    }
}
