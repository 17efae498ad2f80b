// Stands in for the IMG.LY PhotoEditor SDK's GlTexture (ly.img.android.opengl.textures), which is not served: one
// GL texture handle with its size and sampling parameters.
package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

abstract class GlTexture(protected val textureTarget: Int = GLES20.GL_TEXTURE_2D) : GlObject() {
    var textureHandle = 0
        protected set
    var width = 0
        protected set
    var height = 0
        protected set

    private var minFilter = GLES20.GL_LINEAR
    private var magFilter = GLES20.GL_LINEAR
    private var wrap = GLES20.GL_CLAMP_TO_EDGE

    /** Creates the handle on first use (GL thread). */
    fun getTextureHandleOrCreate(): Int {
        if (textureHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
            GLES20.glBindTexture(textureTarget, textureHandle)
            applyParameters()
            onTextureCreated()
        }
        return textureHandle
    }

    /** Sets up storage for a new handle; the handle is bound when it runs. */
    protected open fun onTextureCreated() {}

    fun setFilter(filter: Int) = setParameters(filter)

    fun setMinFilter(filter: Int) {
        minFilter = filter
        applyIfCreated()
    }

    @JvmOverloads
    fun setParameters(filter: Int, wrap: Int = this.wrap) {
        minFilter = filter
        magFilter = if (filter == GLES20.GL_NEAREST) GLES20.GL_NEAREST else GLES20.GL_LINEAR
        this.wrap = wrap
        applyIfCreated()
    }

    private fun applyIfCreated() {
        if (textureHandle != 0) {
            GLES20.glBindTexture(textureTarget, textureHandle)
            applyParameters()
        }
    }

    private fun applyParameters() {
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrap)
    }

    /** Binds the texture to the texture unit (0, 1, …) and returns the unit, for a sampler uniform. */
    fun bindTexture(unit: Int): Int {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(textureTarget, getTextureHandleOrCreate())
        return unit
    }

    /** Binds the texture to the texture unit GL_TEXTURE0 + n given as [glUnit] and sets the sampler uniform [location]. */
    fun bindTexture(location: Int, glUnit: Int) {
        val unit = bindTexture(glUnit - GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(location, unit)
    }

    /** True for an external (video) texture, drawn with samplerExternalOES. */
    open val isExternalTexture: Boolean
        get() = textureTarget != GLES20.GL_TEXTURE_2D

    /** True once the texture has a size. */
    open val isInitialized: Boolean
        get() = width > 0 && height > 0

    /** Pixel count of the texture: 1 for the one-pixel placeholder. */
    val textureSize: Int
        get() = width * height

    /** Same as [isExternalTexture]. */
    fun t(): Boolean = isExternalTexture

    fun setFilterAndWrap(filter: Int, wrap: Int) = setParameters(filter, wrap)

    /** Same as [setParameters]. */
    @JvmOverloads
    fun w(filter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) = setParameters(filter, wrap)

    /** Same as [setMinFilter]. */
    fun y(filter: Int) = setMinFilter(filter)

    /** Width / height of the texture, 1 while it has no size. */
    val aspect: Float
        get() = if (width > 0 && height > 0) width.toFloat() / height else 1f

    override fun onRelease() {
        if (textureHandle != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
            textureHandle = 0
        }
    }

    companion object {
        private var cachedMaxSize = 0

        /** The largest texture side this GL context takes (GL_MAX_TEXTURE_SIZE), at least 2048. */
        @JvmStatic
        val maxTextureSize: Int
            get() {
                if (cachedMaxSize == 0) {
                    val size = IntArray(1)
                    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0)
                    cachedMaxSize = size[0]
                }
                return cachedMaxSize.coerceAtLeast(2048)
            }

        @JvmStatic
        fun maxTextureSize(): Int = maxTextureSize

        /** The companion itself, as callers name it. */
        val j: Companion
            get() = this

        /** Same as [maxTextureSize]. */
        fun c(): Int = maxTextureSize

        @JvmStatic
        fun maxSize(): Double = maxTextureSize.toDouble()
    }
}
