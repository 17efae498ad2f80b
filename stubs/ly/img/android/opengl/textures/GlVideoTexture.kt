// Stand-in for GlVideoTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: an external
// texture showing frames of a video source. It keeps the source, the seek position and the frame size; it decodes
// nothing, so no frame becomes available.
package ly.img.android.opengl.textures

import android.opengl.GLES11Ext
import ly.img.android.pesdk.backend.decoder.VideoSource

open class GlVideoTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
    var source: VideoSource? = null
        private set
    /** Presentation time of the requested frame, in nanoseconds. */
    var seekPositionNanos = -1L
        private set
    private var frameAvailable = false

    /** Rotation of the source's frames: 0, 90, 180 or 270. */
    fun getRotation(): Int = source?.fetchFormatInfo()?.rotation ?: 0

    override val isExternalTexture: Boolean
        get() = true

    fun setSource(source: VideoSource?) {
        if (this.source != source) {
            this.source = source
            frameAvailable = false
            seekPositionNanos = -1L
        }
    }

    /** Asks for the frame at [timeNanos]; [exact] asks for that frame rather than the nearest key frame. */
    @JvmOverloads
    fun seekTo(timeNanos: Long, exact: Boolean = false) {
        seekPositionNanos = timeNanos
    }

    fun isFrameAvailable(): Boolean = frameAvailable

    /** Shows the decoded frame at [timeNanos]; true when the shown frame changed. Nothing is decoded here. */
    fun updateFrame(timeNanos: Long): Boolean {
        seekPositionNanos = timeNanos
        return false
    }

    /** Frees the decoder of the source; a new seek starts it again. */
    fun releaseDecoder() {
        frameAvailable = false
    }
}
