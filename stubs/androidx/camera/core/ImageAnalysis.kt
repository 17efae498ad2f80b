// Stand-in for CameraX (served by Maven Central but not wired in yet); see UseCase.kt. An analysis use case hands each
// frame of the camera feed to its analyzer.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        private var aspectRatio = AspectRatio.RATIO_4_3

        fun setTargetAspectRatio(aspectRatio: Int): Builder {
            this.aspectRatio = aspectRatio
            return this
        }

        fun setBackpressureStrategy(strategy: Int): Builder {
            this.strategy = strategy
            return this
        }

        fun build() = ImageAnalysis(strategy)
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /**
     * Hands the analyzer a single frame, only at bind and only if an analyzer was set first,
     * unlike CameraX, which keeps feeding frames while bound.
     */
    override fun onBind(feed: CameraFeed) {
        super.onBind(feed)
        val bitmap = feed.currentBitmap() ?: return
        val analyzer = analyzer ?: return
        executor?.execute { analyzer.analyze(ImageProxy(bitmap, 0)) }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}

/** One camera frame. */
class ImageProxy(private val bitmap: Bitmap, val rotationDegrees: Int) : AutoCloseable {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    fun toBitmap(): Bitmap = bitmap

    override fun close() {}
}
