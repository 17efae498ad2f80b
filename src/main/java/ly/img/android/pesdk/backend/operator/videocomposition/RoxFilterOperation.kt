/*
 * Renders the source texture through a LUT, duotone or hatch GL program into one reused frame
 * buffer texture, or passes the source through unchanged. The program is chosen from the asset
 * that filterSettings.b0() returns. doOperation first fetches the source texture and recycles the
 * request. It then compares the asset with currentAsset: a new LUT asset loads its bitmap into
 * lutTexture, and any other unsupported asset type clears currentAsset. glSetup clears
 * currentAsset, so the next frame checks the asset again and reloads a LUT bitmap.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.opengl.GLES20
import delegates.PropertyDelegate
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.FilterAssetHatch
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.opengl.programs.GlProgramHatch
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Rox Operation that applies a LUT Filer / Duotone / HatchFilter to a given Texture
 */
class RoxFilterOperation : RoxGlOperation() {
    private val lutProgram by PropertyDelegate { GlProgram3DLut() }
    private val hatchProgram by PropertyDelegate { GlProgramHatch() }
    private val duoToneProgram by PropertyDelegate { GlProgramDuoTone() }

    private val frameBufferTexture by PropertyDelegate {
        GlFrameBufferTexture().also { it.setFilter(GLES20.GL_LINEAR) }
    }
    private val lutTexture by PropertyDelegate {
        GlImageTexture().also { it.setParameters(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE) }
    }

    private val estimatedMemoryFactor = 1F
    /**
     * Holds the last accepted asset, which is only ever a LUT, hatch or duotone asset. Null means
     * pass-through, and it also records which bitmap lutTexture currently holds.
     */
    private var currentAsset: FilterAsset? = null
    private val filterSettings by lazy { stateHandler.getStateModel(FilterSettings::class.java) }

    override fun doOperation(requested: OperationRequest): GlTexture? {
        val request = Request.obtain(requested)
        val sourceText = requestSourceAsTexture(request)
        request.recycle()
        val asset = filterSettings.b0()

        // Uses equals, so an equal asset on later frames skips reloading the LUT bitmap.
        if (currentAsset != asset) {
            currentAsset = asset
            when (asset) {
                is LutColorFilterAsset -> lutTexture.D(asset.getLutBitmap())
                is FilterAssetHatch,
                is DuotoneFilterAsset,
                -> {
                }
                else -> currentAsset = null
            }
        }

        // Null here means the asset was either absent or of an unsupported type.
        if (currentAsset != null) {
            val buffer = frameBufferTexture
            // Resizes the buffer to the source, so the filtered output keeps the input dimensions.
            buffer.matchSize(sourceText)
            try {
                buffer.beginDraw(true, 0)
                when (currentAsset) {
                    is LutColorFilterAsset -> {
                        // An explicit cast is required because currentAsset is a mutable property,
                        // which Kotlin cannot smart-cast.
                        val lutFilterAsset = currentAsset as LutColorFilterAsset
                        lutProgram.w(sourceText.isExternalTexture)
                        with(lutProgram) {
                            x()
                            C(lutTexture)
                            z(lutFilterAsset.horizontalTiles.toFloat())
                            E(lutFilterAsset.verticalTiles.toFloat())
                            B(filterSettings.f0())
                            D(lutFilterAsset.textureSize.toFloat())
                            A(sourceText)
                            g()
                        }
                    }
                    is DuotoneFilterAsset -> {
                        val duoToneFilterAsset = currentAsset as DuotoneFilterAsset
                        duoToneProgram.w(sourceText.isExternalTexture)
                        with(duoToneProgram) {
                            x()
                            E(duoToneFilterAsset.lightColor)
                            D(duoToneFilterAsset.darkColor)
                            B(filterSettings.f0())
                            A(sourceText)
                            g()
                        }
                    }
                    is FilterAssetHatch -> {
                        hatchProgram.w(sourceText.isExternalTexture)
                        // Scales the hatch pattern to the shorter side of the request, so a
                        // 1920x1080 request gives 1080 / 60 = 18.
                        val hatchWindowScale = Math.min(requested.width, requested.height) / 60f
                        with(hatchProgram) {
                            x()
                            z(hatchWindowScale)
                            C(requested.width)
                            A(requested.height)
                            B(sourceText)
                            g()
                        }
                    }
                }

            } catch (ex: Exception) {
                // A failure while drawing is only printed, and the frame buffer is still returned
                // below.
                ex.printStackTrace()
            } finally {
                // Sits in finally so the frame buffer is unbound even when drawing throws.
                buffer.endDraw()
            }
            // Returns the same frame buffer object on every filtered call, so each call draws over
            // the previous content.
            return frameBufferTexture
        }
        // Reached when there is no supported asset; the source is returned unchanged.
        return sourceText
    }


    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun glSetup(): Boolean {
        currentAsset = null
        return true
    }

    /**
     * A constant factor of 1.
     */
    override val estimatedMemoryConsumptionFactor get() = estimatedMemoryFactor


}
