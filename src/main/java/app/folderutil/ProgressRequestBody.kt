/*
 * Streams a wrapped request body through a forwarding sink that adds each write's byte count to a
 * running total starting at offset and reports that total to the listener.
 */
package app.folderutil

import java.io.IOException
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Wraps a [RequestBody] to track and report the currently sent bytes.
 */
class ProgressRequestBody(private val delegate: RequestBody, private val offset: Long,
                          private val listener: (bytesSent: Long) -> Unit) : RequestBody() {

    override fun contentLength() = try { delegate.contentLength() } catch (e: IOException) { -1L }

    override fun contentType() = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        val progressSink = ProgressSink(sink).buffer()
        delegate.writeTo(progressSink)
        // Flushing pushes bytes still held in the buffer through ProgressSink, so the final total
        // is reported before writeTo returns.
        progressSink.flush()
    }

    inner class ProgressSink(delegate: Sink): ForwardingSink(delegate) {
        private var bytesWritten = offset

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener(bytesWritten)
        }
    }
}
