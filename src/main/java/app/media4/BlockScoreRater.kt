/*
 * Rates a bitmap by reducing its per-block feature scores to one number, the mean of the lowest
 * 100. The scores come from computeFeatures and are logged before they are reduced. The result is
 * computed on the first getValue call and cached after that.
 */
package app.media4

import android.graphics.Bitmap
import java.io.PrintWriter

class BlockScoreRater(bitmap: Bitmap?) : ImageFeatureExtractor(bitmap, 1) {
    private var printWriter: PrintWriter? = null

    private var cachedScore: Float? = null

    /**
     * Sorts in place in ascending order, so take(100) keeps the smallest 100 scores. With fewer
     * than 100 scores all of them are averaged, and an empty array yields NaN.
     */
    private fun percentile(blockScores: FloatArray): Float {
        blockScores.sort()
        return blockScores
                .take(100)
                .average()
                .toFloat()
    }

    private fun logBlockScores(blockScores: FloatArray) {
        val blocks = StringBuilder()
        blockScores.forEach { blocks.append("${it} ") }
        // Writes to printWriter when one is set; otherwise writes to the verbose log under the
        // curation tag.
        printWriter
                ?.let {
                    it.println("Normalized block scores: $blocks")
                }
                ?: let {
                    RtLog2.verbose(VIDEO_CURATION_TAG, "Normalized block scores: $blocks")
                }
    }

    private fun computeScore(): Float {
        val blockScores = computeFeatures()
        logBlockScores(blockScores)
        return percentile(blockScores)
    }

    override fun getValue(): Float {
        if (cachedScore == null) {
            cachedScore = computeScore()
        }
        return cachedScore!!
    }

    companion object {
        private const val VIDEO_CURATION_TAG = "RP-VideoCuration"
    }
}
