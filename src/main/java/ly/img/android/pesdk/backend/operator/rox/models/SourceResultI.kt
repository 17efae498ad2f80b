package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.opengl.textures.GlTexture

/** What an operation answered: its texture, and whether it is complete (not a placeholder still loading). */
interface SourceResultI {
    val texture: GlTexture?
    val isComplete: Boolean
}

/** The answer an operation fills in while it runs. */
class SourceResult : SourceResultI {
    override var texture: GlTexture? = null
    override var isComplete = true
}
