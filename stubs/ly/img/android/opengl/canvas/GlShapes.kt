// Stand-in for GlShapes (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: the coordinates of the
// full-frame quad (triangle strip: top-left, bottom-left, top-right, bottom-right).
package ly.img.android.opengl.canvas

object GlShapes {
    @JvmField
    val imageVertices = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

    @JvmField
    val textureCoordinates = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
}
