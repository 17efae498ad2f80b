// Stand-in for GlViewport (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: sets the GL viewport
// and puts the previous one back.
package ly.img.android.opengl.canvas

import android.opengl.GLES20

open class GlViewport {
    private val viewport = IntArray(4)
    private val previous = IntArray(4)

    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        viewport[0] = x; viewport[1] = y; viewport[2] = width; viewport[3] = height
    }

    fun enableViewport() {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previous, 0)
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
    }

    fun disableViewport() {
        GLES20.glViewport(previous[0], previous[1], previous[2], previous[3])
    }

    /** Sets and enables a viewport of the size at the origin. */
    fun set(width: Int, height: Int) {
        setViewport(0, 0, width, height)
        enableViewport()
    }

    fun restore() = disableViewport()
}
