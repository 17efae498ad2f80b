package ly.img.android.pesdk.backend.model.chunk

/**
 * Stand-in for TexturedQuad of the IMG.LY SDK, which is not served: the four corners of a quad
 * (x, y pairs, strip order) and their texture coordinates, as PaintGlLayer hands them to the
 * brush drawer.
 */
class TexturedQuad private constructor() {
    val points = FloatArray(8)
    val textureCoordinates = FloatArray(8)

    fun setPoints(points: FloatArray, textureCoordinates: FloatArray) {
        points.copyInto(this.points, endIndex = minOf(8, points.size))
        textureCoordinates.copyInto(this.textureCoordinates, endIndex = minOf(8, textureCoordinates.size))
    }

    companion object {
        /** A quad that is never recycled. */
        @JvmStatic
        fun permanent() = TexturedQuad()
    }
}
