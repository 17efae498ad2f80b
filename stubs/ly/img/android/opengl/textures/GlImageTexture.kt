// Stand-in for GlImageTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: a texture that
// shows a bitmap. It keeps the bitmap and takes its size; the pixels are not uploaded.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import ly.img.android.pesdk.backend.decoder.ImageSource

open class GlImageTexture : GlTexture() {
    var bitmap: Bitmap? = null
        private set

    open fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        width = bitmap.width
        height = bitmap.height
    }

    /** Decodes the image source and shows it. */
    fun setBitmap(source: ImageSource) {
        source.bitmap?.let { setBitmap(it) }
    }

    fun uploadBitmap(bitmap: Bitmap) = setBitmap(bitmap)

    fun updateBitmap(bitmap: Bitmap) = setBitmap(bitmap)

    /** Same as [setBitmap]. */
    fun D(bitmap: Bitmap) = setBitmap(bitmap)

    object Factory {
        @JvmStatic
        fun create() = GlImageTexture()
    }

    companion object {
        /** A texture with linear filtering. */
        @JvmStatic
        fun LINEAR() = GlImageTexture().apply { setFilter(GLES20.GL_LINEAR) }
    }
}
