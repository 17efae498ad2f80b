/*
 * Wraps the tint shader pair and resolves its uniform and attribute locations once, at
 * construction. A mesh can then bind its vertex buffer through it, and effects set the matrix,
 * color and texture before each draw.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

class ConfettiShaderProgram() : ShaderProgram2(TintShaders.getVertexShader(), TintShaders.getFragmentShader()),
    VertexBindable {

    public val positionLocation: Int
    public val uvLocation: Int

    private val matrixLocation: Int
    private val colorLocation: Int
    private val textureUnitLocation: Int

    init {
        matrixLocation = GlUtils.uniformLocation(getProgramHandle(), "u_Matrix")
        colorLocation = GlUtils.uniformLocation(getProgramHandle(), "uColor")
        textureUnitLocation = GlUtils.uniformLocation(getProgramHandle(), "uTextureUnit")

        positionLocation = GlUtils.attributeLocation(getProgramHandle(), "aConfettiPosition")
        uvLocation = GlUtils.attributeLocation(getProgramHandle(), "aUV")
    }

    /**
     * Vertices are interleaved: two position floats start at byte offset 0, then two UV floats
     * start at offset 8, just past the first two 4-byte floats.
     */
    override fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle)

        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false,
            vertexDef.getStride(), 0)

        GLES20.glEnableVertexAttribArray(uvLocation)
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false,
            vertexDef.getStride(), 8)
    }

    override fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(uvLocation)
    }

    /**
     * Color ints are ARGB with channels from 0 to 255; each channel is divided by 255, so an alpha
     * of 255 becomes 1.0.
     */
    fun setColor(color: Int) {
        GLES20.glUniform4f(colorLocation,
            Color.red(color) / 255.0f,
            Color.green(color) / 255.0f,
            Color.blue(color) / 255.0f,
            Color.alpha(color) / 255.0f
        )
    }

    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
    }

    fun bindTexture(textureId: Int) {
        // glBindTexture acts on the active texture unit, while the sampler is pointed at unit 0,
        // so the two agree only while unit 0 is active.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)

        GLES20.glUniform1i(textureUnitLocation, 0)
    }
}
