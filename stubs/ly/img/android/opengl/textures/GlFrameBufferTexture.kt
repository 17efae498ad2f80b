// Stands in for the IMG.LY PhotoEditor SDK's GlFrameBufferTexture (ly.img.android.opengl.textures), which is not
// served: a texture with a frame buffer, so that programs can draw into it.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.pesdk.backend.model.chunk.MultiRect

open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {
    var frameBufferHandle = 0
        private set
    private var sizeChanged = true
    private val previousViewport = IntArray(4)
    private val previousFrameBuffer = IntArray(1)
    /** Viewport for drawing into or reading from this buffer at its size. */
    val viewport = GlViewport()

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

    /** The texture's width, as callers name it. */
    fun r(): Int = width

    /** The texture's height, as callers name it. */
    fun m(): Int = height

    /** Same as [changeSize]. */
    fun setSize(width: Int, height: Int) = changeSize(width, height)

    /** Same as [beginDraw]. */
    fun activate(clear: Boolean, color: Int) = beginDraw(clear, color)

    /** Same as [endDraw]. */
    fun deactivate() = endDraw()

    /** Same as [beginDraw]. */
    fun bind(clear: Boolean, color: Int) = beginDraw(clear, color)

    /** Same as [endDraw]. */
    fun unbind() = endDraw()

    /** Takes the size [width] x [height] and draws [texture] into it. */
    fun attach(texture: GlTexture, width: Int, height: Int) {
        changeSize(width, height)
        drawTexture(texture, MultiRect.obtainFromInts(0, 0, texture.width, texture.height))
    }

    /** Same as [readBitmap]. */
    fun toBitmap(): Bitmap = readBitmap()

    /** The texture's pixels as ARGB ints, row by row; this stand-in reads nothing back, so they are blank. */
    fun readPixels(): PixelData = PixelData(width, height, IntArray(width * height))

    class PixelData(val width: Int, val height: Int, val pixels: IntArray)

    /** Same as [matchSize]. */
    fun J(texture: GlTexture) = matchSize(texture)

    /** Same as [changeSize]. */
    fun I(width: Int, height: Int) = changeSize(width, height)

    fun resize(width: Int, height: Int) = changeSize(width, height)

    /** Same as [beginDraw]. */
    fun e0(clear: Boolean, color: Int) = beginDraw(clear, color)

    /** Same as [endDraw]. */
    fun g0() = endDraw()

    /** Same as [beginDraw]. */
    @JvmOverloads
    fun startRecord(clear: Boolean = true, color: Int = 0) = beginDraw(clear, color)

    /** Same as [endDraw]. */
    fun stopRecord() = endDraw()

    /** The texture's pixels; this stand-in reads nothing back and gives a blank bitmap of the texture's size. */
    fun readBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** The pixels of the region (GL rows counted from the bottom); blank, of the region's size. */
    fun readBitmapRegion(left: Int, bottom: Int, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)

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
