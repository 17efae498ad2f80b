/*
 * Counts the bytes written to it instead of storing them, and credits each write to whichever
 * request was last announced through onCurrentRequestChanged. A RequestProgress for each request
 * is created on its first counted write, kept in progressMap and picked up again when that request
 * becomes current.
 */
package app.graph

import android.os.Handler
import com.facebook.GraphRequest
import java.io.OutputStream
import java.util.HashMap

class RequestProgressStream(
    private val callbackHandler: Handler?
) : OutputStream(),
    CurrentRequestListener {

    val progressMap: MutableMap<GraphRequest?, RequestProgress?> = HashMap()
    private var currentRequest: GraphRequest? = null
    private var currentStats: RequestProgress? = null
    var bytesWritten: Int = 0
        private set

    override fun onCurrentRequestChanged(request: GraphRequest?) {
        currentRequest = request
        currentStats = if (request != null) {
            progressMap[request]
        } else {
            null
        }
    }

    fun addBytes(count: Long) {
        // Writes made while no request is current are dropped entirely, including from
        // bytesWritten.
        val request = currentRequest ?: return
        if (currentStats == null) {
            currentStats = RequestProgress(callbackHandler, request)
            progressMap[request] = currentStats
        }

        currentStats?.c(count)

        // The Long count is narrowed to Int before it is added, so a total past Int.MAX_VALUE
        // wraps.
        bytesWritten += count.toInt()
    }

    override fun write(buffer: ByteArray) {
        addBytes(buffer.size.toLong())
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        // Offset is ignored; only length counts toward progress.
        addBytes(length.toLong())
    }

    override fun write(oneByte: Int) {
        addBytes(1)
    }
}
