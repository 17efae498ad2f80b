// Stands in for the IMG.LY PhotoEditor SDK's GlFrameBufferTexture (ly.img.android.opengl.textures), which is not
// served: a texture with a frame buffer, so that programs can draw into it.
package ly.img.android.opengl.textures

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import ly.img.android.pesdk.backend.model.chunk.MultiRect

open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {
    private var frameBufferHandle = 0
    private var sizeChanged = true
    private val previousViewport = IntArray(4)
    private val previousFrameBuffer = IntArray(1)

    init {
        this.width = width.coerceAtLeast(1)
        this.height = height.coerceAtLeast(1)
    }

    fun changeSize(width: Int, height: Int) {
        if (this.width != width || this.height != height) {
            this.width = width.coerceAtLeast(1)
            this.height = height.coerceAtLeast(1)
            sizeChanged = true
        }
    }

    /** Takes the size of the texture. */
    fun matchSize(texture: GlTexture) = changeSize(texture.width, texture.height)

    override fun onTextureCreated() {
        sizeChanged = true
    }

    private fun prepare() {
        getTextureHandleOrCreate()
        if (sizeChanged) {
            sizeChanged = false
            GLES20.glBindTexture(textureTarget, textureHandle)
            GLES20.glTexImage2D(textureTarget, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        }
        if (frameBufferHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenFramebuffers(1, handles, 0)
            frameBufferHandle = handles[0]
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureHandle, 0)
    }

    /** Directs drawing into the texture until [endDraw]; clears it first with the ARGB color if [clear]. */
    @JvmOverloads
    fun beginDraw(clear: Boolean, color: Int = 0) {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0)
        prepare()
        GLES20.glViewport(0, 0, width, height)
        if (clear) {
            GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    fun endDraw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0])
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3])
    }

    /**
     * Draws the [rect] part of [source] (in the coordinates of a [width] x [height] frame that the source covers) into
     * the whole texture, by a frame buffer blit (GLES 3).
     */
    fun drawSource(source: GlTexture, rect: MultiRect, width: Int, height: Int) {
        val sx = source.width.toFloat() / width.coerceAtLeast(1)
        val sy = source.height.toFloat() / height.coerceAtLeast(1)
        beginDraw(false)
        // Binding the draw target bound both targets; the read target is the source's own frame buffer.
        val readBuffer = IntArray(1)
        GLES20.glGenFramebuffers(1, readBuffer, 0)
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, readBuffer[0])
        GLES20.glFramebufferTexture2D(GLES30.GL_READ_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, source.getTextureHandleOrCreate(), 0)
        GLES30.glBlitFramebuffer(
            (rect.left * sx).toInt(), (rect.top * sy).toInt(), (rect.right * sx).toInt(), (rect.bottom * sy).toInt(),
            0, 0, this.width, this.height, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR
        )
        endDraw()
        GLES20.glDeleteFramebuffers(1, readBuffer, 0)
    }

    /** Clears to [clearColor] (ARGB) and draws the [rect] part of [texture] (in its pixels) over the whole texture. */
    @JvmOverloads
    fun drawTexture(texture: GlTexture, rect: MultiRect, clearColor: Int = 0) {
        beginDraw(true, clearColor)
        endDraw()
        drawSource(texture, rect, texture.width, texture.height)
    }

    /** Takes the size and the picture of [source]. */
    fun copyFrom(source: GlFrameBufferTexture) {
        changeSize(source.width, source.height)
        val all = MultiRect.obtainFromInts(0, 0, source.width, source.height)
        drawSource(source, all, source.width, source.height)
        all.recycle()
    }

    override fun onRelease() {
        super.onRelease()
        if (frameBufferHandle != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferHandle), 0)
            frameBufferHandle = 0
        }
        sizeChanged = true
    }

    companion object {
        @JvmStatic
        fun create(width: Int, height: Int) = GlFrameBufferTexture(width, height)
    }
}
