package ly.img.android.pesdk.backend.brush.drawer

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.model.chunk.TexturedQuad
import ly.img.android.pesdk.utils.RelativeContext
import programs.DefaultShapeDrawProgram

/**
 * Stand-in for the PaintChunkDrawer of the IMG.LY SDK, which is not served; the GL renderer is not
 * rebuilt: it keeps the chunk it is given and counts its points against the budget, drawing nothing.
 */
class PaintChunkDrawer {
    private var chunk: PaintChunk? = null
    private var context: RelativeContext? = null
    private lateinit var program: DefaultShapeDrawProgram

    fun setup() {
        program = DefaultShapeDrawProgram()
    }

    fun setChunk(chunk: PaintChunk, context: RelativeContext) {
        this.chunk = chunk
        this.context = context
    }

    /**
     * Takes the points of the chunk from [progress] (a point index) on out of remainingPoints[0];
     * returns the new progress. remainingPoints[0] goes negative when the budget ran out first.
     */
    fun drawChunk(quad: TexturedQuad, progress: Float, remainingPoints: IntArray): Float {
        val total = chunk?.points?.size() ?: 0
        val left = total - progress.toInt()
        return if (left <= remainingPoints[0]) {
            remainingPoints[0] -= left
            total.toFloat()
        } else {
            val done = progress + remainingPoints[0]
            remainingPoints[0] = -1
            done
        }
    }

    fun getDrawTarget(texture: GlTexture): DefaultShapeDrawProgram {
        program.texture = texture
        return program
    }
}
