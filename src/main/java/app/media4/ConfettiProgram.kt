/*
 * Wraps the basic shader pair and feeds it per-draw state: a 4×4 matrix, two colors and a texture,
 * plus the position and UV attributes of an interleaved vertex buffer. Uniform and attribute
 * locations are looked up once at construction, so a GL context must be current then. use() must
 * also be active before the setters run, because glUniform calls act on the program in use.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

class ConfettiProgram: ShaderProgram2(BasicShaders.getVertexShader(), BasicShaders.getFragmentShader()), VertexBindable {
    private val matrixLocation = GlUtils.uniformLocation(getProgramHandle(), "u_Matrix")
    private val colorLocation = GlUtils.uniformLocation(getProgramHandle(), "uColor")
    private val dotColorLocation = GlUtils.uniformLocation(getProgramHandle(), "uDotColor")
    private val textureUnitLocation = GlUtils.uniformLocation(getProgramHandle(), "uTextureUnit")

    private val positionLocation = GlUtils.attributeLocation(getProgramHandle(), "aConfettiPosition")
    private val uvLocation = GlUtils.attributeLocation(getProgramHandle(), "aUV")

    /**
     * Splits an ARGB int into 0..1 floats. Color.GRAY (0xFF888888) becomes about 0.533, 0.533,
     * 0.533, 1.
     */
    private fun setColorUniform(location: Int, color: Int) {
        GLES20.glUniform4f(
            location,
            Color.red(color) / 255f,
            Color.green(color) / 255f,
            Color.blue(color) / 255f,
            Color.alpha(color) / 255f
        )
    }

    fun setDotColor(color: Int) = setColorUniform(dotColorLocation, color)
    fun setMatrix(matrix : FloatArray) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
    }
    /**
     * Binds to whichever texture unit is active but points the sampler at unit 0, so unit 0 must
     * be the active one.
     */
    fun bindTexture(filmHandle: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filmHandle)
        GLES20.glUniform1i(textureUnitLocation, 0)
    }

    fun setColor(color1: Int)  = setColorUniform(colorLocation, color1)

    fun getPositionLocation() : Int = positionLocation

    fun getUvLocation() : Int = uvLocation

    override fun bind(def: VertexDefinition, handle : Int) {
        // позиция
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle)
        GLES20.glEnableVertexAttribArray(getPositionLocation())
        // Position takes the first 2 floats of each vertex, and UV the next 2, starting 8 bytes in
        // (2 floats × 4 bytes). The stride comes from the vertex definition.
        GLES20.glVertexAttribPointer(getPositionLocation(), 2, GLES20.GL_FLOAT, false, def.getStride(), 0)
        GLES20.glEnableVertexAttribArray(getUvLocation())
        // UV координаты
        GLES20.glVertexAttribPointer(getUvLocation(), 2, GLES20.GL_FLOAT, false, def.getStride(), 8)
    }

    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(getPositionLocation())
        GLES20.glDisableVertexAttribArray(getUvLocation())
    }
}
