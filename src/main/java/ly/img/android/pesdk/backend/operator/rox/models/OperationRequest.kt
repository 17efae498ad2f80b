package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix

/**
 * What a Rox operation is asked to render: the [region] of the image, in image coordinates, drawn into a texture of
 * [width] x [height] pixels.
 */
interface OperationRequest {
    val width: Int
    val height: Int

    /** The part of the image the result shows. */
    val region: MultiRect

    /** The rect the result is shown in (stage/output pixels). */
    val outputRect: MultiRect

    /** Image to output transformation. */
    val transformation: TransformMatrix
    val transformMatrix: TransformMatrix get() = transformation
    val matrix: TransformMatrix get() = transformation

    /** The last render of a frame (not a quick preview pass). */
    val isFinal: Boolean

    /** Rendered for the editor's preview, not for an export. */
    val isPreviewMode: Boolean

    /** The region is the whole image. */
    val isFullscreen: Boolean

    /** Presentation time of a video frame, in nanoseconds. */
    val frameTimeInNanoseconds: Long

    /** Image pixels per requested pixel (2 when a 2000 px wide region is asked for at 1000 px). */
    val sourceSample: Float get() = if (width > 0) region.width() / width else 1f

    /** More pixels than the preview's screen would show: the export or a zoomed preview. */
    fun isHighResolution(): Boolean = !isPreviewMode || width > outputRect.width() || height > outputRect.height()
}
