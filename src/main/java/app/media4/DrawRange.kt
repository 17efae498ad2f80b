/*
 * Draws count vertices from first as one GL triangle fan.
 */
package app.media4

import android.opengl.GLES20

class DrawRange(first: Int, count: Int) : DrawArraysCommand(GLES20.GL_TRIANGLE_FAN, first, count)
