/*
 * Scores media items for curation and stores or returns the resulting curation info. Photos are
 * decoded to bitmaps and analysed with a face detector. Videos are scanned into scored events,
 * which are trimmed to the top ten as segments. For a batch, curateItems runs one producer
 * coroutine that decodes photos in list order and sends them through a channel of capacity one,
 * while two consumer coroutines score the items and report progress through a shared atomic
 * counter. The detector stays open until runBlocking has waited for every coroutine, and
 * curateItem scores a single item synchronously along the same paths.
 */
package com.altarel.realtimes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import app.media4.RtLog2
import app.media4.BitmapLoader2
import app.media4.CurationEvent
import app.media4.PhotoAnalysis
import app.media4.Scored
import app.media4.ScoreSample
import app.media4.UriFileCopier
import app.media4.VideoCurationScanner

import com.altarel.realtimes.curation.analysis.BitmapFacesAnalysis

import com.google.mlkit.vision.face.FaceDetector

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Pairs an item with its decoded bitmap; the bitmap is null for videos and for photos that could
 * not be decoded.
 */
private class ItemBitmap(val item: MediaItem, val bitmap: Bitmap?)

class Curator(private val context: Context) {
    init {
        // The SDK key check runs on every construction, before any curation call can be made.
        RealTimesSDK.validateKey()
    }

    interface OnCurationListener {
        fun onCurationStarted(curator: Curator)
        fun onCurationProgress(curator: Curator, progress: Double)
        fun onCurationCompleted(curator: Curator)
    }

    companion object {
        /**
         * Upper bound on how many video events topEvents keeps, and so on how many segments a
         * video's curation info holds.
         */
        const val SCENE_COUNT_LIMIT = 10

        /**
         * Only content and file URIs are decoded or scanned; other schemes lead to a null bitmap
         * or the fallback video info.
         */
        private fun isSupportedMedia(uri: Uri): Boolean {
            return UriFileCopier.isContentUri(uri) || UriFileCopier.isFileUri(uri)
        }

        /**
         * A name counts as a screenshot if it starts with screenshot_ in any case or has a png
         * extension; with no dot, lastIndexOf gives -1, so the whole name is taken as the
         * extension, and a bare "PNG" counts.
         */
        private fun isScreenshotFileName(fileName: String?): Boolean {
            val extension = fileName!!.substring(fileName.lastIndexOf('.') + 1)
            return fileName.lowercase().startsWith("screenshot_")
                    || extension.lowercase() == "png"
        }
    }

    /**
     * Shared by both processors; it is reset at the start of each batch and incremented once per
     * scored item.
     */
    private val progressCounter = AtomicInteger()

    fun curateItems(items: List<MediaItem>, listener: OnCurationListener?) {
        // use closes the detector after the blocking section returns, including when it throws.
        BitmapFacesAnalysis.getDefaultDetector().use { analyzer ->
            listener?.onCurationStarted(this)
            progressCounter.set(0)
            runBlocking {
                // Capacity one keeps the producer only a little ahead of the processors, which
                // limits how many decoded bitmaps are held at once.
                val channel = Channel<ItemBitmap>(1)
                launchBitmapProducer(this, items, channel)
                // Each item is received by exactly one of the two processors, so items can finish
                // out of order and progress callbacks come from Default threads.
                val processors = List(2) { launchProcessor(this, channel, analyzer, listener, items.size) }
                // Returns only after the producer has closed the channel and both processors have
                // drained it.
                processors.joinAll()
            }
        }
        // Reported after the detector has been closed.
        listener?.onCurationCompleted(this)
    }

    fun curateItems(items: List<MediaItem>, options: Map<String, Any?>?, listener: OnCurationListener?) {
        // Forwards only the items and the listener to the batch overload.
        curateItems(items, listener) }

    /**
     * Curates the story's items in place through the batch path.
     */
    fun curateStory(story: Story, options: Map<String, Any?>?, listener: OnCurationListener?) {
        curateItems(story.items, options, listener)
    }

    /**
     * Scores one item on the calling thread with its own detector and returns the info, without
     * writing it onto the item as the batch path does.
     */
    fun curateItem(item: MediaItem): CurationInfo {
        return BitmapFacesAnalysis.getDefaultDetector().use { analyzer ->
            if (item.mediaType == MediaType.PHOTO) {
                val bitmap = decodeBitmap(item, sharpest = true)
                val score: Scored = if (bitmap != null) {
                    val analysis = PhotoAnalysis(bitmap, analyzer)
                    // The bitmap is recycled once PhotoAnalysis has been constructed, before the
                    // score is created.
                    bitmap.recycle()
                    analysis.createScore()
                } else {
                    // Fixed fallback score for a photo that could not be decoded, the same one the
                    // batch processor uses.
                    ScoreSample(0.181f, -1.0f, Signature(ByteArray(8)), null)
                }
                val screenshot = isScreenshot(item)
                CurationInfo(score, screenshot)
            } else {
                // A video with an unsupported URI gets a single zero-length segment with score
                // zero.
                curateVideo(item) ?: CurationInfo(
                    0f,
                    arrayOf(
                        VideoSegmentScore(0L, 0L, 0f)
                    ),
                    "1c",
                    false
                )
            }
        }
    }

    /**
     * Decides by URI kind: file and rtexternal URIs by file name, content URIs by whether the
     * first four bytes match the PNG signature; any failure yields false.
     */
    private fun isScreenshot(item: MediaItem): Boolean {
        return try {
            val uri = item.assetUri
            if (UriFileCopier.isFileUri(uri)) {
                isScreenshotFileName(uri.lastPathSegment)
            } else if (UriFileCopier.isContentUri(uri)) {
                val contentResolver = context.contentResolver
                val bytes = ByteArray(4)
                // A null stream, a short read or a read error returns false here without logging.
                try {
                    contentResolver.openInputStream(uri)!!.use { `is` ->
                        // PNG files start with the bytes 0x89 'P' 'N' 'G'
                        `is`.read(bytes, 0, bytes.size) == bytes.size &&
                                bytes[0] == 0x89.toByte() && bytes[1].toInt() == 0x50 &&
                                bytes[2].toInt() == 0x4e && bytes[3].toInt() == 0x47
                    }
                } catch (exception: Exception) {
                    false
                }
            } else if ("rtexternal" == uri.scheme && uri.lastPathSegment != null) {
                isScreenshotFileName(uri.lastPathSegment)
            } else {
                false
            }
        } catch (e: Exception) {
            // Only failures outside the content stream read reach this log, such as those from the
            // file-name check.
            RtLog2.errorWithCause("RP-VideoCuration", "isScreenshot failed, assuming false ", e)
            false
        }
    }

    private fun launchProcessor(
        scope: CoroutineScope,
        channel: ReceiveChannel<ItemBitmap>,
        analyzer: FaceDetector,
        listener: OnCurationListener?,
        itemCount: Int
    ) = scope.launch(Dispatchers.Default) {
        // Loops until the channel is closed and empty; photos are scored from the received bitmap,
        // and videos are scanned here on the worker thread.
        for (itemBitmap in channel) {
            val key = itemBitmap.item
            val value = itemBitmap.bitmap
            val curationInfo: CurationInfo
            curationInfo = if (key.mediaType == MediaType.PHOTO) {
                val score: Scored
                score = if (value != null) {
                    PhotoAnalysis(value, analyzer).createScore()
                } else {
                    ScoreSample(0.181f, -1.0f, Signature(ByteArray(8)), null)
                }
                val screenshot = isScreenshot(key)
                CurationInfo(score, screenshot)
            } else {
                curateVideo(key) ?: CurationInfo(
                    0f,
                    arrayOf(
                        VideoSegmentScore(0L, 0L, 0f)
                    ),
                    "1c",
                    false
                )
            }
            // Writes onto the caller's MediaItem from a Default worker thread.
            key.curationInfo = curationInfo
            // With 4 items the callbacks report 0.25, 0.5, 0.75 and 1.0, one per item, though the
            // two processors may deliver them out of order.
            listener?.onCurationProgress(
                this@Curator,
                progressCounter.incrementAndGet().toDouble() / itemCount
            )
        }
    }

    /**
     * Sends every item, photo or video, so each one gets exactly one processor pass; send suspends
     * while the buffer is full.
     */
    private fun launchBitmapProducer(
        scope: CoroutineScope,
        items: List<MediaItem>,
        channel: Channel<ItemBitmap>
    ) = scope.launch(Dispatchers.Default) {
        for (item in items) {
            if (item.mediaType == MediaType.PHOTO) {
                val bitmap = decodeBitmap(item, sharpest = true)
                channel.send(ItemBitmap(item, bitmap))
            } else {
                channel.send(ItemBitmap(item, null))
            }
        }
        // Without the close, the processors' loops would never end and joinAll would not return.
        channel.close()
    }

    /**
     * Returns null for unsupported schemes or for any load exception; both callers in this class
     * pass sharpest as true.
     */
    private fun decodeBitmap(item: MediaItem, sharpest: Boolean): Bitmap? {
        return try {
            val uri = item.assetUri
            if (!isSupportedMedia(uri)) {
                return null
            }
            if (sharpest) {
                BitmapLoader2(false, false).loadBitmap(uri, context.contentResolver)
            } else {
                BitmapLoader2(false, true).loadBitmap(uri, context.contentResolver)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null for URIs that are neither content nor file, so that callers substitute their
     * fallback info.
     */
    private fun curateVideo(item: MediaItem): CurationInfo? {
        val uri = item.assetUri
        return if (UriFileCopier.isContentUri(uri) || UriFileCopier.isFileUri(uri)) {
            val scoreSamples = topEvents(VideoCurationScanner(context, 5000L, 5000L).getGroups(item))
            val segmentScores = toSegmentScores(scoreSamples)
            CurationInfo(
                maxScore(segmentScores),
                segmentScores,
                "1c",
                false
            )
        } else null
    }

    private fun topEvents(events: MutableList<CurationEvent>): List<CurationEvent> {
        // Sorts the caller's list in place by descending score.
        Collections.sort(events, Collections.reverseOrder<CurationEvent> { v1, v2 ->
            java.lang.Double.compare(v1.getScore(), v2.getScore())
        })
        // Returns a view of at most the first ten: 14 events give the 10 highest, and 3 events
        // give all 3.
        return events.subList(0, min(SCENE_COUNT_LIMIT, events.size))
    }

    private fun toSegmentScores(events: List<CurationEvent>): Array<VideoSegmentScore> {
        // Keeps the descending order and narrows each score to Float.
        return Array(events.size) {
            val cui = events[it]
            VideoSegmentScore(cui.getStartTime(), cui.getEndTime(), cui.getScore().toFloat())
        }
    }

    /**
     * For an empty array, which occurs when the scanner yields no events, the result is
     * -Float.MAX_VALUE.
     */
    private fun maxScore(sceneScores: Array<VideoSegmentScore>): Float {
        var max = -Float.MAX_VALUE
        for (sceneScore in sceneScores) {
            if (sceneScore.score > max) {
                max = sceneScore.score
            }
        }
        return max
    }
}
