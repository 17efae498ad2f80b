// Stands in for the IMG.LY SDK's VideoFrameEncoder (ly.img.android.pesdk.backend.encoder.video), which is not served:
// an encoder fed with rendered GL frames.
package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.opengl.textures.GlTexture

interface VideoFrameEncoder {
    /** Time in nanoseconds up to which the source was copied (fast trim). */
    val encodedTime: Long
    /** Whether the source is copied without re-encoding. */
    val isFastTrimMode: Boolean

    /** Makes the encoder's surface current before frames are drawn. */
    fun begin()
    fun addFrame(texture: GlTexture, presentationTimeNanoseconds: Long)
    /** Detaches the encoder's surface after drawing. */
    fun clear()
    fun finish()
}
