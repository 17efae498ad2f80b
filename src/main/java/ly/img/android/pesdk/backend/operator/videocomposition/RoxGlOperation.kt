package ly.img.android.pesdk.backend.operator.videocomposition

import ly.img.android.opengl.textures.f_2
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Rox Operation whose result is a GL texture
 */
abstract class RoxGlOperation : e1_2() {
    private var isIncomplete = false

    fun isIncomplete(): Boolean {
        return isIncomplete
    }

    override fun requestSourceAnswer(requestI: ly.img.android.pesdk.backend.operator.rox.models.a_2): SourceResultI {
        return super.requestSourceAnswer(requestI).also {
            if (!it.b()) {
                isIncomplete = true
            }
        }
    }

    /**
     * Do not overwrite!
     * override glSetup() to setup custom values
     */
    override fun setup() {
        // The Boolean returned by glSetup is ignored.
        glSetup()
    }

    protected open fun glSetup() = true


    override fun doOperation(
        requested: ly.img.android.pesdk.backend.operator.rox.models.b_2,
        result: ly.img.android.pesdk.backend.operator.rox.models.c_2
    ) {
        // Reset on every run; requestSourceAnswer or flagAsIncomplete may set it again while
        // doOperation(requested) runs.
        isIncomplete = false
        val textureResult = doOperation(requested)
        // A null texture leaves the result without a texture, but completeness is still set.
        textureResult?.also {
            result.c(it)
        }
        // The result counts as complete only if no source answer during this run was incomplete.
        result.l(!isIncomplete)
    }


    public override fun requestSourceAsTextureOrNull(requestI: ly.img.android.pesdk.backend.operator.rox.models.a_2): f_2? {
        return super.requestSourceAsTextureOrNull(requestI)
    }


    /**
     * Call it if an incomplete texture was received.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    protected abstract fun doOperation(requested: ly.img.android.pesdk.backend.operator.rox.models.b_2): f_2?

    override fun toString(): String {
        return "RoxGlOperation{" +
                "id=" + this::class.java.name +
                "}"
    }


}
