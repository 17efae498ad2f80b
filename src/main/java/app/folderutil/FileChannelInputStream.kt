/*
 * Wraps a FileInputStream so that mark, reset and skip move the position of its file channel,
 * while reads go straight to the stream. mark records the channel position, and reset seeks back
 * to it.
 */
package app.folderutil

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FileChannelInputStream(private val fileStream: FileInputStream) : InputStream() {
    private var markPosition: Long = 0

    @Synchronized
    override fun mark(readlimit: Int) {
        // If the position can't be read, the mark becomes -1, and a later reset throws instead of
        // seeking.
        markPosition = try {
            fileStream.channel.position()
        } catch (e: IOException) {
            -1
        }
    }

    override fun markSupported(): Boolean = true

    override fun read() = fileStream.read()

    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        if (markPosition < 0) {
            throw IOException("Stream has to be marked before it can be reset!")
        }

        fileStream.channel.position(markPosition)
    }

    @Throws(IOException::class)
    override fun skip(bytesToSkip: Long): Long {
        // Moves the position by the full count and reports that whole count as skipped.
        fileStream.channel.position(fileStream.channel.position() + bytesToSkip)
        return bytesToSkip
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray) = fileStream.read(buffer)

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, count: Int) = fileStream.read(buffer, offset, count)
}
