/*
 * Draws a crop mask over the source frame. The mask is applied only when the resolved crop aspect
 * enables it and either export with the mask is set or the request is a preview; otherwise the
 * source is returned unchanged. Its geometry comes from the crop rectangle transformed by the
 * request's transformation: the rectangle's center and a radius of half its shorter side minus
 * half a pixel. These values go to the mask shader, together with the request region, the full
 * source bounds, the target size and the aspect's corner radius. The shader draws into a reused
 * clamp-to-edge frame buffer.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import delegates.PropertyDelegate
import javax.microedition.khronos.opengles.GL10
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import programs.GlProgramCropMask

class RoxCropMaskOperation : RoxGlOperation() {

    private val memoryFactor = 1F
    private val cropMaskProgram: GlProgramCropMask by PropertyDelegate { GlProgramCropMask() }
    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }
    private val frameBufferTexture: GlFrameBufferTexture by PropertyDelegate {
        GlFrameBufferTexture().apply {
            // Clamping to the edge stops sampling at the borders from wrapping around to the
            // opposite side.
            setParameters(GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE)
        }
    }

    override fun doOperation(requested: OperationRequest): GlTexture {
        val request = Request.obtain(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()

        // The mask is drawn only when the crop aspect asks for it and the transform does not suppress it
        val cropAspect = transformSettings.resolveAspect()
        // For a non-preview export, a mask-enabled aspect still returns the source unless
        // shouldExportWithCropMask is true.
        val hasCropMask = cropAspect.isCropMaskEnabled && (cropAspect.shouldExportWithCropMask || (requested.isPreviewMode))
        if (!hasCropMask) return source

        val cropRect = transformSettings.obtainTransformedCropRect(requested.transformation)
        val bounds = showState.obtainFullSourceRect()
        val cx = cropRect.centerX()
        val cy = cropRect.centerY()
        // For example, an 800x600 crop rectangle gives 600 / 2 - 0.5 = 299.5.
        val radius = Math.min(cropRect.width(), cropRect.height()) / 2F - .5f

        frameBufferTexture.matchSize(source)
        try {
            frameBufferTexture.beginDraw(true, 0)

            cropMaskProgram.w(source.isExternalTexture)

            frameBufferTexture.let { texture ->
                try {
                    texture.beginDraw(true, 0)

                    val cropMaskProgram = cropMaskProgram
                    cropMaskProgram.x()
                    // Uses the frame buffer's own width and height, which equal the source's after
                    // matchSize.
                    cropMaskProgram.t(requested.region, bounds, texture.width, texture.height)
                    cropMaskProgram.I(cropAspect.cropMaskCornerRadius)
                    cropMaskProgram.H(texture.width, texture.height)
                    cropMaskProgram.D(radius)
                    cropMaskProgram.A(1F)
                    cropMaskProgram.F(cx, cy)
                    cropMaskProgram.C(source)
                    cropMaskProgram.g()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    texture.endDraw()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }

        // Both rectangles come from pools and are handed back after drawing; the early return
        // happens before either is obtained.
        bounds.recycle()
        cropRect.recycle()
        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override val estimatedMemoryConsumptionFactor get() = memoryFactor

}
