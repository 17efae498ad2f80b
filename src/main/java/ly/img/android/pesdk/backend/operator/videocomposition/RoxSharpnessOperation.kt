/*
 * Sharpens the source image in one GL pass. The source texture is fetched first; a sharpness of
 * exactly zero returns it unchanged. Otherwise SharpnessProgram renders it into a framebuffer
 * texture sized to the source, and that framebuffer is returned.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.opengl.GLES20
import delegates.PropertyDelegate
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import shader.SharpnessProgram

class RoxSharpnessOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val sharpnessProgram: SharpnessProgram by PropertyDelegate { SharpnessProgram() }
    private val frameBufferTexture: GlFrameBufferTexture by PropertyDelegate {
        GlFrameBufferTexture().apply { setFilter(GLES20.GL_LINEAR) }
    }

    private val colorAdjustmentSettings: ColorAdjustmentSettings by lazy { stateHandler.getState(ColorAdjustmentSettings::class.java) }

    override fun doOperation(requested: OperationRequest): GlTexture? {
        val request = Request.obtain(requested)
        val sourceTexture = requestSourceAsTexture(request)
        request.recycle()

        val sharpByPixel = colorAdjustmentSettings.sharpness

        if (sharpByPixel == 0f) {
            return sourceTexture
        }

        // The framebuffer is resized to the source before drawing, so the output matches the
        // input's dimensions.
        frameBufferTexture.matchSize(sourceTexture)

        // An exception is only printed. endDraw runs in the finally block, so drawing is always
        // ended, and the framebuffer is returned even if rendering failed.
        try {
            frameBufferTexture.beginDraw(true, 0)
            sharpnessProgram.useProgram()
            sharpnessProgram.setInputImage(sourceTexture)
            // The texel size is one pixel in texture coordinates: for a requested width of 1920,
            // 1/1920 ≈ 0.00052.
            sharpnessProgram.setTexelSize(1f / requested.width, 1f / requested.height)
            sharpnessProgram.setSharpness(colorAdjustmentSettings.sharpness)
            sharpnessProgram.render()
        } catch (t: Exception) {
            t.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }

        return frameBufferTexture
    }

    /**
     * Overrides only to make flagAsDirty public; it then does what the superclass does.
     */
    public override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
