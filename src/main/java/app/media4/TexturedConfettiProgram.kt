/*
 * Wraps a textured shader program whose uniform and attribute handles are all looked up once in
 * init. A draw uses bind for an interleaved vertex buffer, then setMatrix, setColor and
 * bindTexture, and afterwards unbind resets the buffer binding and disables both attribute arrays.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

/**
 * Draw textured quads/bitmaps
 */
class TexturedConfettiProgram : ShaderProgram2(ShaderSources.getVertexShader(), ShaderSources.getFragmentShader()), VertexBindable
{
	private val matrixHandle: Int
	private val colorHandle: Int
	val positionHandle: Int
	val uvHandle: Int
	private val textureUnitHandle: Int

	init
	{
		this.matrixHandle = GlUtils.uniformLocation(getProgramHandle(), "u_Matrix")
		this.colorHandle = GlUtils.uniformLocation(getProgramHandle(), "uColor")

		this.textureUnitHandle = GlUtils.uniformLocation(getProgramHandle(), "uTextureUnit")

		this.positionHandle = GlUtils.attributeLocation(getProgramHandle(), "aConfettiPosition")
		this.uvHandle = GlUtils.attributeLocation(getProgramHandle(), "aUV")
	}

	override fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int)
	{
		//pass in the position information
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle)
		GLES20.glEnableVertexAttribArray(positionHandle)
		GLES20.glVertexAttribPointer(positionHandle,
				2,
				GLES20.GL_FLOAT,
				false,
				vertexDef.getStride(), 0)

		// Pass in the texture information.
		GLES20.glEnableVertexAttribArray(uvHandle)
		// UVs follow the two position floats, so they start 8 bytes into each vertex. With
		// QuadVertexDef the stride is 16 bytes, laid out as x, y, u, v.
		GLES20.glVertexAttribPointer(uvHandle,
				2,
				GLES20.GL_FLOAT,
				false,
				vertexDef.getStride(),
				2 * Float.SIZE_BYTES)
	}

	override fun unbind()
	{
		// Clean up
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
		GLES20.glDisableVertexAttribArray(positionHandle)
		GLES20.glDisableVertexAttribArray(uvHandle)
	}

	// Converts the packed ARGB int to four 0..1 floats, the same way the flat-color program does.
	fun setColor(color: Int)
	{
		GLES20.glUniform4f(colorHandle,
				Color.red(color) / 255f,
				Color.green(color) / 255f,
				Color.blue(color) / 255f,
				Color.alpha(color) / 255f)
	}

	fun setMatrix(matrix: FloatArray)
	{
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0)
	}

	fun bindTexture(textureId: Int)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
		// The sampler is set to read texture unit 0, and glBindTexture attaches to whichever unit
		// is active, so unit 0 must be active when this runs.
		GLES20.glUniform1i(textureUnitHandle, 0)
	}
}
