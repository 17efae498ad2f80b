/*
 * Compiles a flat-color shader that transforms two-component positions by one matrix and fills
 * every fragment with a single uniform color. Handles are looked up once at construction. A draw
 * needs bind for the vertex buffer, then setMatrix and setColor, and afterwards unbind resets the
 * buffer binding and disables the attribute array.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20

class ColorConfettiProgram : ShaderProgram2(vertexShader, fragmentShader), VertexBindable
{
	companion object
	{
		private val vertexShader =
				"""uniform mat4 u_Matrix;
attribute vec4 aConfettiPosition;
void main()
{
    gl_Position = u_Matrix * aConfettiPosition;
 }"""


		private val fragmentShader =
				"""precision mediump float;
uniform vec4 uColor;
void main()
{
    gl_FragColor = uColor;
 }"""
	}

	private val matrixHandle: Int = GlUtils.uniformLocation(getProgramHandle(),"u_Matrix")
	private val colorHandle: Int = GlUtils.uniformLocation(getProgramHandle(),"uColor")
	val positionHandle: Int = GlUtils.attributeLocation(getProgramHandle(),"aConfettiPosition")

	override fun bind(vertexDef: VertexDefinition, vertexBufferHandle: Int)
	{
		//pass the particle position into shader variable aConfettiPosition
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle)
		GLES20.glEnableVertexAttribArray(positionHandle)
		// Reads 2 floats per vertex at byte offset 0 and steps by the definition's stride, so a
		// wider vertex layout also works as long as position comes first.
		GLES20.glVertexAttribPointer(positionHandle,
									 2,
									 GLES20.GL_FLOAT,
									 false,
									 vertexDef.getStride(),
									 0)
	}

	override fun unbind()
	{

		// Clean up
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
		GLES20.glDisableVertexAttribArray(positionHandle)
	}

	fun setColor(color: Int)
	{
		// Splits the packed ARGB int into 0..1 channels. For example, 0xffda3a18 gives red
		// 218/255, about 0.85, and alpha 1.
		GLES20.glUniform4f(colorHandle,
						   Color.red(color)/255f,
						   Color.green(color)/255f,
						   Color.blue(color)/255f,
						   Color.alpha(color)/255f)
	}

	fun setMatrix(matrix: FloatArray)
	{
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0)
	}

}
