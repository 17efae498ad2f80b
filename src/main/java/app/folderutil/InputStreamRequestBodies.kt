package app.folderutil

import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Source
import okio.source
import app.io.IoUtils

class InputStreamRequestBody {
    companion object {
        /**
         * Creates a [RequestBody] streaming [inputStream]; a negative [length] falls back to
         * [InputStream.available].
         */
        fun create(mediaType: MediaType?, inputStream: InputStream, length: Long): RequestBody =
            InputStreamBody(mediaType, length, inputStream)
    }
}

private class InputStreamBody(private val mediaType: MediaType?,
                              private val length: Long,
                              private val stream: InputStream): RequestBody() {
    override fun contentType() = mediaType

    override fun writeTo(sink: BufferedSink) {
        var result: Source? = null

        try {
            // Rewinds to the mark so a repeated writeTo sends the content from the start; streams
            // without mark support are sent from wherever they currently are.
            if (stream.markSupported()) {
                stream.reset()
            }

            result = stream.source()
            sink.writeAll(result)
        } finally {
            if (result != null && !stream.markSupported()) {
                // Closing the okio source also closes the wrapped stream; markable streams stay
                // open so a repeated writeTo can rewind them.
                IoUtils.closeQuietly(result)
            }
        }
    }

    override fun contentLength(): Long {
        var length = length
        // A negative length means unknown; available() is only an estimate of bytes readable
        // without blocking. If that call throws, -1 is returned.
        if (length < 0) {
            length = -1L
            try {
                length = stream.available().toLong()
            } catch (e: IOException) {
            }

        }
        return length
    }
}
