/*
 * Adapts RoxOperation to operations whose result is a GL texture and records whether that texture
 * was built from complete input. The result-filling doOperation clears isIncomplete and calls the
 * subclass's texture-returning doOperation. It then stores any non-null texture and marks the
 * result complete only if no source answer reported incompleteness and flagAsIncomplete was not
 * called during that call.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.SourceResult
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Rox Operation whose result is a GL texture
 */
abstract class RoxGlOperation : RoxOperation() {
    /**
     * Reset at the start of each outer doOperation and only ever set to true while that call runs.
     */
    private var isIncomplete = false

    fun isIncomplete(): Boolean {
        return isIncomplete
    }

    override fun requestSourceAnswer(requestI: Request): SourceResultI {
        return super.requestSourceAnswer(requestI).also {
            // One incomplete source answer marks the whole result incomplete, because nothing here
            // resets the flag to false.
            if (!it.isComplete) {
                isIncomplete = true
            }
        }
    }

    /**
     * Do not overwrite!
     * override glSetup() to setup custom values
     */
    override fun setup() {
        // The Boolean returned by glSetup is discarded.
        glSetup()
    }

    protected open fun glSetup() = true


    override fun doOperation(
        requested: OperationRequest,
        result: SourceResult
    ) {
        isIncomplete = false
        val textureResult = doOperation(requested)
        // A null texture leaves result.texture untouched, although isComplete is still written.
        textureResult?.also {
            result.texture = it
        }
        result.isComplete = !isIncomplete
    }


    /**
     * Widens the inherited method to public so code outside the hierarchy can request source
     * textures.
     */
    public override fun requestSourceAsTextureOrNull(requestI: Request): GlTexture? {
        return super.requestSourceAsTextureOrNull(requestI)
    }


    /**
     * Call it if an incomplete texture was received.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    protected abstract fun doOperation(requested: OperationRequest): GlTexture?

    override fun toString(): String {
        return "RoxGlOperation{" +
                "id=" + this::class.java.name +
                "}"
    }


}
