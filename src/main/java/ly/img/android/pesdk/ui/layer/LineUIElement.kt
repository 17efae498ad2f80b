package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.core.content.res.ResourcesCompat

import kotlin.math.abs

import ly.img.android.AppContext
import ly.img.android.ResourceIds
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.GeometryUtils
import ly.img.android.pesdk.utils.TransformedVector

class LineUIElement(
    private var color: Int =
        ResourcesCompat.getColor(AppContext.getAppResource(), ResourceIds.lineColor,
            AppContext.getAppContext().theme), thicknessInDp: Float =
        TransformUILayer.CORNER_STROKE_WIDTH) : BaseUIElement() {

    /**
     * getColor reports this constructor value.
     */
    private val initialColor: Int = color

    init {
        // With the anchor at 0,0, the line starts at its x,y position.
        anchor[0] = 0f
        anchor[1] = 0f
        // Height equals the stroke thickness. distanceTo and layoutLine use it as the extent of
        // the line's band.
        height = uiDensity * thicknessInDp
        paint.apply {
            color = this@LineUIElement.color
            style = Paint.Style.STROKE
            strokeWidth = thicknessInDp * uiDensity
        }
    }

    override fun draw(canvas: Canvas) {
        paint.color = color
        canvas.drawLine(0f, 0f, width,
                0f, paint)
    }

    /**
     * Public so that layers can set the line length directly.
     */
    public override var width: Float
        get() = super.width
        set(value) {
            super.width = value
        }
    /**
     * Returning a pseudo touch distance based on the TOUCH_RADIUS_IN_DP
     * will only return a valid distance when the vector location is within
     * the x axis bounds of the line, extended so that short lines still span the touch radius,
     * to allow a touch event left and right
     * of the line to manipulate e.g. the end position of the line
     */
    override fun distanceTo(vectorPos: TransformedVector): Float {
        val vec = TransformedVector.obtain()
        vec.updateTransformation(vectorTransformation)
        vec.setDestination(vectorPos.sourceX, vectorPos.sourceY)

        val touchRadius = TOUCH_RADIUS_IN_DP * uiDensity
        // Short lines are extended so their touch span covers the touch radius. For example, 20dp
        // at density 2 is 40px. A 10px line gets moveSpace 30 and accepts x from -30 to 40. Lines
        // of 40px or longer get no extension.
        val moveSpace = (touchRadius - width).coerceAtLeast(0f)
        val minX = 0f - moveSpace
        val maxX = width + moveSpace


        val distance = if (minX <= vec.sourceX && vec.sourceX <= maxX) {
            // The point can lie on either side of the line, so the distance uses abs()
            (abs(height / 2f - vec.sourceY) - height / 2f).coerceAtLeast(0f)
        } else {
            // Outside the x range the distance never falls within any touch radius.
            Float.MAX_VALUE
        }
        vec.recycle()
        return distance
    }

    /**
     * Lays out the line between the given start and end coordinates.
     *
     * @param startX x coordinate of the line start.
     * @param startY y coordinate of the line start.
     * @param endX x coordinate of the line end.
     * @param endY y coordinate of the line end.
     * @param type defines the height axis when drawing the line, the line is aligned
     * - 0 top
     * - 0.5 center
     * - 1 bottom

     */
    fun layoutLine(startX: Float, startY: Float, endX: Float, endY: Float,
                   type: ThicknessDirection) {
        setX(startX)
        // The y shift matches the anchor set below. For example, CENTER with height 4 adds 2.
        setY(startY +
                when (type) {
                    ThicknessDirection.TOP -> 0f
                    ThicknessDirection.CENTER -> height / 2f
                    ThicknessDirection.BOTTOM -> height
                })
        anchor[1] = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> 0.5f
            ThicknessDirection.BOTTOM -> 1f
        }
        // The length becomes the segment length. The rotation points the line from start to end,
        // offset by 180°.
        width = GeometryUtils.distance(startX, startY, endX, endY)
        setRotation(GeometryUtils.angle(startX, startY, endX,
                endY) + 180f)
    }

    override fun getColor(): Int = initialColor

    /**
     * Defines on which side of the given coordinates the line thickness lies
     *
     *          0
     *          v
     *        ----- <= center == 0.5
     *          ^
     *          1
     *
     */
    enum class ThicknessDirection {
        TOP, CENTER, BOTTOM
    }
}
