// Stands in for the IMG.LY SDK's VideoThumbnailGenerator (ly.img.android.pesdk.backend.decoder.video), which is not
// served: makes frame thumbnails of video sources (MediaMetadataRetriever) one after the other on a worker thread.
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.decoder.VideoSource
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class VideoThumbnailGenerator private constructor() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** One thumbnail asked for; [close] cancels it while it waits. [result] is set before the callback runs. */
    inner class FrameRequest(
        val videoSource: VideoSource,
        val timeInNanoseconds: Long,
        val width: Int,
        val height: Int,
        val payload: Long,
        private val callback: (FrameRequest) -> Unit
    ) : Closeable {
        lateinit var result: Bitmap
            private set
        internal var future: Future<*>? = null

        internal fun run() {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(AppContext.getAppContext(), videoSource.uri)
                val frame = retriever.getFrameAtTime(timeInNanoseconds / 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                result = Bitmap.createScaledBitmap(frame, width, height, true)
            } catch (e: Exception) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } finally {
                retriever.release()
            }
            callback(this)
        }

        override fun close() {
            future?.cancel(false)
        }
    }

    fun requestThumbnail(
        source: VideoSource, timeInNanoseconds: Long, width: Int, height: Int, payload: Long,
        callback: (FrameRequest) -> Unit
    ): FrameRequest? {
        if (executor.isShutdown) return null
        return FrameRequest(source, timeInNanoseconds, width, height, payload, callback).also { request ->
            request.future = executor.submit { request.run() }
        }
    }

    fun release() {
        executor.shutdownNow()
    }

    companion object {
        @JvmStatic
        fun acquire() = VideoThumbnailGenerator()
    }
}
