/*
 * Wraps one linked shader program that draws textured quads: uniform and attribute locations are
 * looked up once when the object is built, and each setter then writes one group of uniforms.
 * glUniform calls act on the program in use, so that program must be current before setColor,
 * setMatrix, setVignette or bindTexture run. The order of a draw is bind, the setters, the draw
 * call, then unbind, which clears the buffer binding and disables both attribute arrays that bind
 * enabled.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

/**
 * Textured quads tinted by uColor, with an optional vignette whose alpha ramps from the centre
 * out to the vignette size (VignetteShaders).
 */
class TexturedShaderProgram : ShaderProgram2(VignetteShaders.getVertexShader(), VignetteShaders.getFragmentShader()), VertexBindable
{
	private val matrixHandle = GlUtils.uniformLocation(getProgramHandle(), "u_Matrix")
	private val colorHandle = GlUtils.uniformLocation(getProgramHandle(), "uColor")
	private val vignetteHandle = GlUtils.uniformLocation(getProgramHandle(), "uVignette")
	private val vignetteSizeHandle = GlUtils.uniformLocation(getProgramHandle(), "uVignetteSize")
	private val textureUnitHandle = GlUtils.uniformLocation(getProgramHandle(), "uTextureUnit")
	private val positionHandle = GlUtils.attributeLocation(getProgramHandle(), "aConfettiPosition")
	private val uvHandle = GlUtils.attributeLocation(getProgramHandle(), "aUV")

	override fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle)
		GLES20.glEnableVertexAttribArray(positionHandle)
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, vertexDef.getStride(), 0)
		GLES20.glEnableVertexAttribArray(uvHandle)
		// UV follows the two position floats, so it starts 2 * 4 = 8 bytes into each vertex and
		// uses the same stride.
		GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, vertexDef.getStride(), 2 * Float.SIZE_BYTES)
	}

	override fun unbind()
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
		GLES20.glDisableVertexAttribArray(positionHandle)
		GLES20.glDisableVertexAttribArray(uvHandle)
	}

	fun setColor(color: Int)
	{
		// Each channel of the packed ARGB int is scaled to 0..1; 0x80FF0000 gives red 1, green 0,
		// blue 0 and alpha 128/255, about 0.502.
		GLES20.glUniform4f(colorHandle, Color.red(color) / 255f, Color.green(color) / 255f,
				Color.blue(color) / 255f, Color.alpha(color) / 255f)
	}

	fun setMatrix(matrix: FloatArray)
	{
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0)
	}

	fun setVignette(enabled: Boolean, size: Float = 1f)
	{
		GLES20.glUniform1i(vignetteHandle, if (enabled) 1 else 0)
		GLES20.glUniform1f(vignetteSizeHandle, size)
	}

	fun bindTexture(textureId: Int)
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
		GLES20.glUniform1i(textureUnitHandle, 0)
	}
}
