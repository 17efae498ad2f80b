package app.scanner

import android.graphics.PointF

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Quadrilateral of the document.
 *
 * Quad corners go clockwise from topLeft
 */
class DocumentQuad(
    val topLeft: PointF,
    val topRight: PointF,
    val bottomRight: PointF,
    val bottomLeft: PointF
) {
    fun toList(): List<PointF> {
        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    /**
     * Check if contour is valid
     * @return true if contour is valid
     */
    fun isValidShape(
        width: Int,
        height: Int
    ): Boolean {
        // Corner coordinates are treated as fractions of the image, 0 to 1. The aspect ratio turns
        // those fractions back into pixel proportions.
        val aspectRatio = width.toFloat() / height
        val topWidth = topRight.x - topLeft.x
        val bottomWidth = bottomRight.x - bottomLeft.x
        val leftHeight = bottomLeft.y - topLeft.y
        val rightHeight = bottomRight.y - topRight.y
        val maxWidth = max(topWidth, bottomWidth)
        val maxHeight = max(leftHeight, rightHeight)
        val maxCutoff = 0.999f

        // Rejects the shape if any corner sits in an image corner, or if a whole side lies on an
        // image border.
        if ((topLeft.x <= 0.001f) && (topLeft.y <= 0.001f)
            || (topRight.x >= maxCutoff) && (topRight.y <= 0.001f)
            || (bottomRight.x >= maxCutoff) && (bottomRight.y >= maxCutoff)
            || (bottomLeft.x <= 0.001f) && (bottomLeft.y >= maxCutoff)
            ||
            topLeft.y <= 0.001f && topRight.y <= 0.001f ||
            bottomRight.y >= maxCutoff && bottomLeft.y >= maxCutoff ||
            topLeft.x <= 0.001f && bottomLeft.x <= 0.001f ||
            topRight.x >= maxCutoff && bottomRight.x >= maxCutoff
        ) {
            return false // contour is invalid if one of corner points is at the corner of screen
        }

        // Every side is at least 0.01 after this check, so the ratios below never divide by zero.
        if ((topWidth < 0.01f) || (bottomWidth < 0.01f) || (leftHeight < 0.01f) || (rightHeight < 0.01f)) {
            return false // contour is invalid if one of sides has zero length
        }

        // The longest width times the longest height must cover 20% of the image; for example, 0.5
        // x 0.4 = 0.2 passes.
        if ((maxWidth * maxHeight) < 0.2f) {
            return false // contour is invalid if long sides rectangle is too small
        }

        // Average height times average width must be at least 9% of the image; for example, 0.3 x
        // 0.3 passes.
        if ((leftHeight + rightHeight) * ((topWidth + bottomWidth) / 2) / 2 < 0.09f) {
            return false
        }

        val maxAngleErr = 0.30f

        val minWidth = min(topWidth, bottomWidth)
        // Ratio in pixels. With a 1000x2000 image (aspect 0.5), minWidth 0.4 and maxHeight 0.8
        // give 0.25, which passes.
        val maxShrinkRatio = minWidth / maxHeight * aspectRatio
        if (maxShrinkRatio < 0.16f) {  // sides differ too much
            return false // contour is invalid if width is too small relative to height
        }

        val minHeight = min(leftHeight, rightHeight)
        val maxWidthShrinkRatio = minHeight / maxWidth / aspectRatio
        if (maxWidthShrinkRatio < 0.16f) { // sides differ too much
            return false // contour is invalid if height is too small relative to width
        }

        // check angles
        val leftTopAngleErr = topWidth / bottomWidth
        val rightTopAngleErr = bottomWidth / topWidth
        val leftBottomAngleErr = leftHeight / rightHeight
        val rightBottomAngleErr = rightHeight / leftHeight

        // Opposite sides may differ by at most a factor of about 3.3; top 0.2 with bottom 0.8
        // gives 0.25 and fails.
        if (leftTopAngleErr < maxAngleErr
            || rightTopAngleErr < maxAngleErr
            || leftBottomAngleErr < maxAngleErr
            || rightBottomAngleErr < maxAngleErr
        ) {
            return false
        }

        return true
    }

    override fun toString(): String {
        // Coordinates are rounded to two decimals, so 0.123 prints as 0.12.
        return "rect ${
            this.toList().map {
                PointF(
                    (it.x * 100).roundToInt() / 100f,
                    (it.y * 100).roundToInt() / 100f
                )
            }.toString()
        })"
    }

    internal object QuadFactory {
        fun createQuad(
            topLeft: PointF,
            topRight: PointF,
            bottomRight: PointF,
            bottomLeft: PointF,
            imageWidth: Int,
            imageHeight: Int,
        ): DocumentQuad {
            val topX = imageWidth / 2f
            val bottomX = imageWidth / 2f
            val leftY = imageHeight / 2f
            val rightY = imageHeight / 2f

            val leftScore = 0f +
                    abs(topLeft.x - topX) + abs(bottomLeft.x - bottomX) + abs(topLeft.y - leftY) + abs(bottomLeft.y - leftY)
            val rightScore = 0f +
                    abs(topRight.x - topX) + abs(bottomRight.x - bottomX) + abs(topRight.y - rightY) + abs(
                bottomRight.y - rightY
            )

            // Corners are returned in the order given.
            return DocumentQuad(topLeft, topRight, bottomRight, bottomLeft)
        }
    }
}
