package ly.img.android.pesdk.backend.brush.models

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.backend.model.state.manager.StateSaveable

/**
 * Stand-in for the Painting model of the IMG.LY SDK, which is not served: the strokes of the brush
 * tool (BrushSettings.painting) as a lockable list of PaintChunks, read by PaintGlLayer.
 * reset() closes the open stroke, so the next addPoints starts a new chunk with the current brush.
 */
class Painting : StateSaveable<List<PaintChunk>> {

    interface PaintingListener {
        fun onPaintingChanged(painting: Painting)
        fun onChunkAdded(painting: Painting, newChunk: PaintChunk)
        fun onChunkRemoved(painting: Painting, removedChunk: PaintChunk)
        fun onPaintingInvalidated(painting: Painting)
    }

    /** The chunk list; readers and writers hold lock() .. unlock() around each access. */
    class PaintChunkList : ArrayList<PaintChunk>() {
        private val guard = ReentrantLock()
        fun lock(): PaintChunkList {
            guard.lock()
            return this
        }
        fun unlock() = guard.unlock()
    }

    val paintChunks = PaintChunkList()
    var brush: Brush = Brush(0.05f, 0.5f, 0)
    private var openChunk: PaintChunk? = null
    private val listeners = CopyOnWriteArrayList<PaintingListener>()

    fun addListener(listener: PaintingListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: PaintingListener) {
        listeners.remove(listener)
    }

    /** Closes the open stroke; true if there was one. */
    fun reset(): Boolean {
        val hadOpen = openChunk != null
        openChunk = null
        return hadOpen
    }

    fun addPoints(points: FloatArray) {
        var chunk = openChunk
        if (chunk == null) {
            chunk = PaintChunk(brush)
            openChunk = chunk
            paintChunks.lock().add(chunk)
            paintChunks.unlock()
            listeners.forEach { it.onChunkAdded(this, chunk) }
        }
        var i = 0
        while (i + 1 < points.size) {
            chunk.points.addPoint(points[i], points[i + 1])
            i += 2
        }
        listeners.forEach { it.onPaintingInvalidated(this) }
    }

    /** True when the open stroke has points, so it can be finished. */
    fun shouldFinish(): Boolean = (openChunk?.points?.size() ?: 0) > 0

    override fun createSaveState(): List<PaintChunk> {
        paintChunks.lock()
        try {
            return ArrayList(paintChunks)
        } finally {
            paintChunks.unlock()
        }
    }

    override fun revertState(savedState: List<PaintChunk>) {
        openChunk = null
        paintChunks.lock()
        try {
            paintChunks.clear()
            paintChunks.addAll(savedState)
        } finally {
            paintChunks.unlock()
        }
        listeners.forEach { it.onPaintingChanged(this) }
    }
}
