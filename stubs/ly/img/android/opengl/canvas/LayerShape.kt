// Stand-in for LayerShape (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: a layer's quad of a
// given GL primitive type with vertex, texture and background coordinates; keeps them, draws nothing.
package ly.img.android.opengl.canvas

open class LayerShape(val shapeType: Int, isStatic: Boolean) : GlShape(isStatic = isStatic) {
    var backgroundCoordinates = FloatArray(8)
        private set

    fun setVertices(vertices: FloatArray, textureCoordinates: FloatArray, backgroundCoordinates: FloatArray) {
        setVertices(vertices)
        setTextureCoordinates(textureCoordinates)
        this.backgroundCoordinates = backgroundCoordinates.copyOf()
    }
}
