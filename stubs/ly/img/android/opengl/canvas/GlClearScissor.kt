// Stands in for the IMG.LY PhotoEditor SDK's GlClearScissor (ly.img.android.opengl.canvas), which is not served:
// clears the frame buffer, optionally only inside a scissor rectangle.
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.roundToInt

open class GlClearScissor {
    private var x = 0
    private var y = 0
    private var width = 0
    private var height = 0
    private var hasRect = false

    /**
     * Scissors to [rect], given in the coordinates of [region] (the part of the image the frame buffer shows); the
     * frame buffer is [region] scaled to its own size, so only the relative position counts.
     */
    fun set(rect: RectF, region: RectF): GlClearScissor {
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        val scaleX = viewport[2] / region.width()
        val scaleY = viewport[3] / region.height()
        x = ((rect.left - region.left) * scaleX).roundToInt()
        width = (rect.width() * scaleX).roundToInt()
        height = (rect.height() * scaleY).roundToInt()
        // GL counts rows from the bottom.
        y = viewport[3] - ((rect.top - region.top) * scaleY).roundToInt() - height
        hasRect = true
        return this
    }

    /** Same as [set]. */
    fun setRects(rect: RectF, region: RectF): GlClearScissor = set(rect, region)

    /**
     * Scissors to [rect], given in the pixels of the frame buffer (the viewport); [isFullscreen] tells that the rect is
     * in the stage's coordinates, which cover the whole viewport.
     */
    fun setScissor(rect: RectF, isFullscreen: Boolean): GlClearScissor {
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        return set(rect, RectF(0f, 0f, viewport[2].toFloat(), viewport[3].toFloat()))
    }

    /** Same as [enable]. */
    fun apply(): GlClearScissor = enable()

    /** Same as [enable]. */
    fun begin(): GlClearScissor = enable()

    /** Same as [disable]. */
    fun restore() = disable()

    /** Same as [disable]. */
    fun end() = disable()

    fun enable(): GlClearScissor {
        if (hasRect) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(x, y, width, height)
        }
        return this
    }

    fun disable() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /** Clears the scissored area with the color. */
    fun clear(r: Float, g: Float, b: Float, a: Float) {
        enable()
        clearColor(r, g, b, a)
        disable()
    }

    companion object {
        @JvmStatic
        fun clearColor(r: Float, g: Float, b: Float, a: Float) {
            GLES20.glClearColor(r, g, b, a)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }
}
