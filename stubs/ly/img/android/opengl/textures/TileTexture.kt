// Stand-in for TileTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: a large image kept as
// tiles, from which regions are drawn into frame buffers. It keeps the image source and its size and tells listeners
// when the source changes; it draws nothing.
package ly.img.android.opengl.textures

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.decoder.ImageSource

open class TileTexture : GlTexture() {
    var source: ImageSource? = null
        private set
    private var onChanged: (() -> Unit)? = null

    override val isInitialized: Boolean
        get() = source != null

    /** Sets the image; [loadSync] loads it at once (an export) rather than in the background. */
    fun setSource(source: ImageSource, loadSync: Boolean) {
        this.source = source
        source.size?.let {
            width = it.width
            height = it.height
        }
        onChanged?.invoke()
    }

    fun setOnChanged(listener: () -> Unit) {
        onChanged = listener
    }

    /**
     * Draws [region] of the image into [texture]; [preview] allows lower-resolution tiles. False while no image is
     * set.
     */
    fun fillRegion(region: RectF, texture: GlFrameBufferTexture, preview: Boolean): Boolean {
        if (!isInitialized) return false
        MultiRect.obtainFromRectF(region).also { texture.drawTexture(this, it) }.recycle()
        return true
    }
}
