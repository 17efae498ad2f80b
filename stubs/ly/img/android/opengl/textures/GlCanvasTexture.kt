// Stand-in for GlCanvasTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: a texture painted
// with an android Canvas. The canvas draws into a bitmap of the texture's size; the pixels are not uploaded.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas

open class GlCanvasTexture(width: Int, height: Int) : GlImageTexture() {
    private var canvasBitmap: Bitmap? = null

    init {
        setSize(width, height)
    }

    fun setSize(width: Int, height: Int) {
        this.width = width.coerceAtLeast(1)
        this.height = height.coerceAtLeast(1)
    }

    /** A canvas on the texture's pixels, until [unlockCanvasAndPost]. */
    fun lockCanvas(): Canvas? {
        val bitmap = canvasBitmap?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvasBitmap = bitmap
        return Canvas(bitmap)
    }

    /** The painted pixels become the texture's content. */
    fun unlockCanvasAndPost() {
        canvasBitmap?.let { setBitmap(it) }
    }
}
