package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF

/**
 * Stand-in for RelativeRectFast of the IMG.LY SDK, which is not served: a rect in fractions of an
 * image rect (0..1 on both axes), as TransformSettings keeps its crop rect. sourceAspect is the
 * image aspect (width / height) the fractions were last taken from.
 */
class RelativeRectFast(
    var left: Double,
    var top: Double,
    var right: Double,
    var bottom: Double,
    var sourceAspect: Double
) : Cloneable {

    val width: Double get() = right - left
    val height: Double get() = bottom - top
    val centerX: Double get() = (left + right) / 2.0
    val centerY: Double get() = (top + bottom) / 2.0

    fun setRect(left: Double, top: Double, right: Double, bottom: Double) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    /** Takes the fractions of [absolute] within [imageRect]. */
    fun setFromAbsolute(imageRect: Rect, absolute: RectF) {
        val w = imageRect.width().toDouble()
        val h = imageRect.height().toDouble()
        if (w <= 0 || h <= 0) return
        setRect(
            (absolute.left - imageRect.left) / w,
            (absolute.top - imageRect.top) / h,
            (absolute.right - imageRect.left) / w,
            (absolute.bottom - imageRect.top) / h
        )
        sourceAspect = w / h
    }

    /** Writes this rect in the coordinates of [imageRect] into [out] and returns it. */
    fun toAbsolute(out: MultiRect, imageRect: Rect): MultiRect {
        val w = imageRect.width().toDouble()
        val h = imageRect.height().toDouble()
        out.set(
            (imageRect.left + left * w).toFloat(),
            (imageRect.top + top * h).toFloat(),
            (imageRect.left + right * w).toFloat(),
            (imageRect.top + bottom * h).toFloat()
        )
        return out
    }

    fun equalsRect(left: Double, top: Double, right: Double, bottom: Double): Boolean =
        this.left == left && this.top == top && this.right == right && this.bottom == bottom

    public override fun clone(): RelativeRectFast = RelativeRectFast(left, top, right, bottom, sourceAspect)

    override fun equals(other: Any?): Boolean =
        other is RelativeRectFast && equalsRect(other.left, other.top, other.right, other.bottom)

    override fun hashCode(): Int = arrayOf(left, top, right, bottom).contentHashCode()

    override fun toString(): String = "RelativeRectFast($left, $top, $right, $bottom)"
}
