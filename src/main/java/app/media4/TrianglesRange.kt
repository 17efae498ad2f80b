/*
 * A draw-arrays command for count vertices from first as GL_TRIANGLES.
 */
package app.media4

import android.opengl.GLES20

class TrianglesRange(first: Int, count: Int)
    : DrawArraysCommand(GLES20.GL_TRIANGLES, first, count)
