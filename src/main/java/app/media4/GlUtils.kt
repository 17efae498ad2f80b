/*
 * Helpers for OpenGL ES 2.0 setup and geometry. They look up attribute and uniform locations,
 * failing loudly when a lookup fails, and load resource images into mipmapped textures. They also
 * wrap float arrays in direct buffers and build flat vertex arrays for rectangles, rotated
 * rectangles, arcs and circles.
 */
package app.media4

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

object GlUtils
{
    // glGetAttribLocation returns -1 for a name that is not an active attribute of the program.
    // That case is logged and then thrown, rather than returned as a location.
    @JvmStatic
    fun attributeLocation(program: Int, attribute: String): Int
    {
        val attribLocation = GLES20.glGetAttribLocation(program, attribute)

        if (attribLocation < 0)
        {
            val message = "GL Error: invalid attribute $attribute for program $program"
            RtLog2.error("RT-GLES-UTIL", message)
            throw RuntimeException(message)
        }

        return attribLocation
    }

    // Returns null when the resource cannot be decoded.
    private fun loadBitmap(context: Context, resourceId: Int): Bitmap?
    {
        val opts = BitmapFactory.Options()

        // Decode at the resource's original size, without density scaling
        opts.inScaled = false

        return BitmapFactory.decodeResource(context.resources, resourceId, opts)
    }

    // Creates a direct buffer in native byte order, which GL needs to read vertex data. The
    // position is reset to 0 because put advances it.
    @JvmStatic
    fun toFloatBuffer(data: FloatArray): FloatBuffer
    {
        return ByteBuffer.allocateDirect(data.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(data)
            .apply { position(0) }
    }

    // Returns 8 floats: the corners in order (x, y), (x + w, y), (x + w, y + h), (x, y + h). A
    // non-positive size throws IllegalArgumentException.
    @JvmStatic
    fun rectVertices(x: Float, y: Float, width: Float, height: Float): FloatArray
    {
        require(width > 0 && height > 0) { "Rectangle width and height must be greater than zero" }

        return floatArrayOf(
            x, y,
            x + width, y,
            x + width, y + height,
            x, y + height
        )
    }

    // Returns 4 floats per corner: x, y, u, v. V is flipped, so the corner at (x, y) gets (uvMin,
    // uvMax).
    @JvmStatic
    fun rectVerticesWithUv(x: Float, y: Float, width: Float, height: Float, uvMin: Float, uvMax: Float): FloatArray
    {
        require(width > 0 && height > 0) { "Rectangle width and height must be greater than zero" }

        return floatArrayOf(
            x, y, uvMin, uvMax,
            x + width, y, uvMax, uvMax,
            x + width, y + height, uvMax, uvMin,
            x, y + height, uvMin, uvMin,
        )
    }

    // Builds a triangle fan: the center comes first, then arcPointsCount - 1 rim points. The step
    // is sweep / (count - 2), so the last rim point lands exactly on the end angle. For example,
    // 0..360 with count 6 gives a 90° step and rim points at 0, 90, 180, 270 and 360, which closes
    // the fan. Because sin gives x and cos gives y, 0° points along +y.
    @JvmStatic
    fun arcVertices(centerX: Float, centerY: Float, r: Float, startAngle: Float, endAngle: Float, arcPointsCount: Int): FloatArray
    {
        require(arcPointsCount >= 3) { "arcPointsCount must be >= 3 " }

        // Only sweeps above 360 are reduced modulo 360, so a sweep of exactly 360 still draws a
        // full circle.
        val angle = ((endAngle - startAngle).toDouble().let { if (it > 360.0) it % 360 else it }) / (arcPointsCount - 2) * Math.PI / 180.0
        val offsetAngle = startAngle * Math.PI / 180.0
        val vertices = FloatArray(arcPointsCount * 2)
        vertices[0] = centerX
        vertices[1] = centerY
        for (i in 0 until arcPointsCount - 1)
        {
            val currentAngle = offsetAngle + (angle * i)
            vertices[2 * (i + 1)] = centerX + r * sin(currentAngle).toFloat()
            vertices[2 * (i + 1) + 1] = centerY + r * cos(currentAngle).toFloat()
        }

        return vertices
    }

    // Same contract as attributeLocation, applied to uniforms.
    @JvmStatic
    fun uniformLocation(program: Int, uniform: String): Int
    {
        val uniformLocation = GLES20.glGetUniformLocation(program, uniform)

        if (uniformLocation < 0)
        {
            val message = "GL Error: invalid uniform $uniform for program $program"
            RtLog2.error("RT-GLES-UTIL", message)
            throw RuntimeException(message)
        }

        return uniformLocation
    }

    // Returns the GL texture name, or 0 on any failure. If decoding fails, the generated name is
    // deleted first.
    @JvmStatic
    @Suppress("SameParameterValue")
    fun loadTexture(context: Context, resourceId: Int): Int
    {
        val textureHandles = IntArray(1)

        // Generate a texture slot for the image
        GLES20.glGenTextures(1, textureHandles, 0)

        if (textureHandles[0] == 0)
        {
            RtLog2.warn("RT-GLES-UTIL", "Could not create new texture")
            return 0
        }

        // Load the image from the resources
        val bitmap = loadBitmap(context, resourceId)

        if (bitmap == null)
        {
            RtLog2.warn("RT-GLES-UTIL", "Could not load texture with id=$resourceId")
            GLES20.glDeleteTextures(1, textureHandles, 0)
            return 0
        }

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0])

        // Apply texture filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        // The minification filter uses mipmaps, so glGenerateMipmap must run after the upload, or
        // the texture is incomplete for that filter.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        // Load the bitmap data
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        // Generate mip level
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)

        // Clean up
        bitmap.recycle()
        // The bitmap can be recycled because texImage2D has already uploaded its pixels. Unbinding
        // afterwards keeps later texture calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        return textureHandles[0]
    }

    // Rotates the point by the given degrees about the origin, using android.graphics.Matrix.
    fun rotatePoint(x: Float, y: Float, angle: Float): FloatArray
    {
        val points0 = floatArrayOf(x, y)

        Matrix().also {
            it.postRotate(angle)
            it.mapPoints(points0)
        }

        return points0
    }

    // The rotation turns about the origin, not the rectangle's center. An angle of 0 skips the
    // matrix.
    fun rotatedRectVertices(x: Float, y: Float, width: Float, height: Float, angle: Float): FloatArray
    {
        val points0 = rectVertices(x, y, width, height)

        if (angle != 0f)
        {
            Matrix().also { it.postRotate(angle); it.mapPoints(points0) }
        }
        return points0
    }

    // Builds a full 0 to 360 fan through arcVertices, with a stricter minimum point count.
    fun circleVertices(centerX: Float, centerY: Float, r: Float, arcPointsCount: Int): FloatArray
    {
        require(arcPointsCount >= 4) { "arcPointsCount must be >= 4 " }

        return arcVertices(centerX, centerY, r, 0f, 360f, arcPointsCount)
    }
}
