package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A changeable [OperationRequest] that an operation hands to its source; taken from a pool with [obtain] and given
 * back with [recycle].
 */
class Request private constructor() : OperationRequest {
    override var width = 1
    override var height = 1
    override val region: MultiRect = MultiRect.obtainEmpty()
    override val outputRect: MultiRect = MultiRect.obtainEmpty()
    override val transformation: TransformMatrix = TransformMatrix.permanent()
    override var isFinal = true
    override var isPreviewMode = true
    override var isFullscreen = false
    override var frameTimeInNanoseconds = 0L

    /** The source may answer with a mipmapped texture. */
    var isMipMapRequested = true

    fun setSize(width: Int, height: Int): Request {
        this.width = width
        this.height = height
        return this
    }

    /** Asks for [newRegion] at the same pixels per image pixel as before. */
    fun setRegion(newRegion: MultiRect): Request {
        if (region.width() > 0 && region.height() > 0) {
            width = Math.round(width * newRegion.width() / region.width()).coerceAtLeast(1)
            height = Math.round(height * newRegion.height() / region.height()).coerceAtLeast(1)
        }
        region.set(newRegion)
        return this
    }

    /** Asks for 1/[sample] of the size (a level of a mipmap), at least one pixel. */
    fun setSourceSample(sample: Int): Request {
        width = (width / sample.coerceAtLeast(1)).coerceAtLeast(1)
        height = (height / sample.coerceAtLeast(1)).coerceAtLeast(1)
        return this
    }

    fun set(other: OperationRequest): Request {
        width = other.width
        height = other.height
        region.set(other.region)
        outputRect.set(other.outputRect)
        transformation.set(other.transformation)
        isFinal = other.isFinal
        isPreviewMode = other.isPreviewMode
        isFullscreen = other.isFullscreen
        frameTimeInNanoseconds = other.frameTimeInNanoseconds
        isMipMapRequested = (other as? Request)?.isMipMapRequested ?: true
        return this
    }

    fun setTransformation(matrix: TransformMatrix): Request {
        transformation.set(matrix)
        return this
    }

    fun requestsMipMap(requested: Boolean): Request {
        isMipMapRequested = requested
        return this
    }

    /** Shows the result inside [content] (stage pixels), the rest of the output padded; takes over [content]. */
    fun padding(content: MultiRect): Request {
        outputRect.set(content)
        content.recycle()
        return this
    }

    fun recycle() {
        pool.add(this)
    }

    companion object {
        private val pool = ConcurrentLinkedQueue<Request>()

        @JvmStatic
        fun obtain(): Request = pool.poll() ?: Request()

        /** A request for the same as [other]. */
        @JvmStatic
        fun obtain(other: OperationRequest): Request = obtain().set(other)

        @JvmStatic
        fun obtainFrom(other: OperationRequest): Request = obtain(other)
    }
}
