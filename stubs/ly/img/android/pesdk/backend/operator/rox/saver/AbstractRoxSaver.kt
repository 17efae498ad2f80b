// Stands in for the IMG.LY SDK's AbstractRoxSaver (ly.img.android.pesdk.backend.operator.rox.saver), which is not
// served: the base of the export savers. RoxSaveOperation calls doAChunkOfWork once per render pass; the saver starts the
// export, renders and writes one chunk (tile or frame) per step, and finishes once processChunk answers DONE.
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSaveOperation
import kotlin.math.roundToInt
import kotlin.reflect.KProperty

abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) {

    enum class ProcessResult { INIT_PHASE, PROCESSING, DONE }

    /**
     * A GL object of the saver, made on first use; with [recreateOnNewContext] made again after the GL context was
     * recreated.
     */
    open class GlObjectDelegate<T>(private val recreateOnNewContext: Boolean, private val create: () -> T) {
        private var value: Any? = UNSET

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: AbstractRoxSaver, property: KProperty<*>): T {
            if (value === UNSET) {
                value = create()
                if (recreateOnNewContext) thisRef.glObjects.add(this)
            }
            return value as T
        }

        internal fun reset() {
            value = UNSET
        }

        private companion object {
            val UNSET = Any()
        }
    }

    class ValueHolder<T>(recreateOnNewContext: Boolean, create: () -> T) : GlObjectDelegate<T>(recreateOnNewContext, create)

    private val glObjects = ArrayList<GlObjectDelegate<*>>()

    val stateHandler: StateHandler get() = saveOperation.stateHandler

    private var started = false
    private var finished = false
    private var step = 0
    private var lowPriority = false
    private var previewTexture: GlTexture? = null

    protected abstract fun startExport()
    protected abstract fun startChunkBench()
    protected abstract fun processChunk(iterationStep: Int): ProcessResult
    protected abstract fun interruptChunkBench()
    protected abstract fun finishingExport()

    /** At low priority one chunk runs per pass, else chunks run for up to a frame's time (16 ms). */
    fun setLowPriority(lowPriority: Boolean) {
        this.lowPriority = lowPriority
    }

    fun isFinished() = finished

    /** The GL context was recreated: GL objects of the old one are made again on their next use. */
    fun onGlContextCreated() {
        glObjects.forEach { it.reset() }
        glObjects.clear()
    }

    /** Runs the next chunk(s); returns a texture to show in the preview, or null. */
    fun doAChunkOfWork(): GlTexture? {
        if (finished) return null
        if (!started) {
            started = true
            startExport()
            startChunkBench()
        }
        val until = System.nanoTime() + 16_000_000L
        do {
            when (processChunk(step)) {
                ProcessResult.INIT_PHASE -> break
                ProcessResult.PROCESSING -> step++
                ProcessResult.DONE -> {
                    interruptChunkBench()
                    finishingExport()
                    finished = true
                }
            }
        } while (!finished && !lowPriority && System.nanoTime() < until)
        return previewTexture.also { previewTexture = null }
    }

    /** The texture to show in the preview after this pass. */
    protected fun updatePreviewTexture(texture: GlTexture) {
        previewTexture = texture
    }

    /**
     * Renders [region] of the image (in image pixels, at 1/[scale]) at [frameTimeInNanoseconds] through the operations
     * before the save operation; null while the answer is not complete yet.
     */
    @JvmOverloads
    protected fun requestTile(region: MultiRect, scale: Float = 1f, frameTimeInNanoseconds: Long = 0L): GlTexture? {
        val request = Request.obtain().setSize(
            (region.width() / scale).roundToInt().coerceAtLeast(1),
            (region.height() / scale).roundToInt().coerceAtLeast(1)
        )
        request.region.set(region)
        request.isPreviewMode = false
        request.isFinal = true
        request.frameTimeInNanoseconds = frameTimeInNanoseconds
        val answer = saveOperation.sourceOperation?.render(request)
        request.recycle()
        return if (answer != null && answer.isComplete) answer.texture else null
    }
}
