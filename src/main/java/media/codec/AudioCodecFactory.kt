package media.codec

import android.media.MediaCodec
import android.media.MediaFormat

/** Creates audio MediaCodecs for a format. */
class AudioCodecFactory {

    /** An encoder of the format's MIME type, configured with the format (not started). */
    fun createEncoder(format: MediaFormat): MediaCodec {
        val mime = format.getString(MediaFormat.KEY_MIME) ?: MediaFormat.MIMETYPE_AUDIO_AAC
        return MediaCodec.createEncoderByType(mime).also {
            it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
    }

    companion object {
        @JvmStatic
        val instance = AudioCodecFactory()
    }
}
