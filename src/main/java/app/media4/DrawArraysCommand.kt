package app.media4

import android.opengl.GLES20

/**
 * A DrawCommand that calls glDrawArrays with the given parameters.
 */
open class DrawArraysCommand(override val mode: Int, open val first: Int, override val count: Int) : DrawCommand {
    /**
     * first and count are vertex indices and counts, not float offsets.
     */
    override fun draw() {
        GLES20.glDrawArrays(mode, first, count)
    }
}
