/*
 * Draws one corner of the frame as an L-shaped stroke, from the bottom-left of an edge-sized box
 * up to the origin and across to the top-right. The same path serves all four corners: getRotation
 * adds 0, 90, 180 or 270 degrees by Type so the L faces the matching corner. Size always comes
 * from the companion dp values times uiDensity, and setting it throws. Touch distance is measured
 * to the local origin, which is the corner's vertex.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.res.ResourcesCompat

import ly.img.android.AppContext
import ly.img.android.ResourceIds
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.GeometryUtils
import ly.img.android.pesdk.utils.TransformedVector

class EdgeUIElement(
    private val type: Type
) : BaseUIElement() {
    /**
     * The path is built once from the width and height getters when the element is constructed, so
     * later changes to the dp values do not reshape it.
     */
    private val path = Path().apply {
        val w = width
        val h = height
        moveTo(0f, h)
        lineTo(0f, 0f)
        lineTo(w, 0f)
    }

    init {
        setEnabled(true)
        paint.apply {
            // Every edge starts with the shared edgeColor and a stroke of CORNER_STROKE_WIDTH
            // times density. getColor reports this paint color, not the border color.
            color = edgeColor
            style = Paint.Style.STROKE
            strokeWidth = uiDensity * TransformUILayer.CORNER_STROKE_WIDTH
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    /**
     * [width] parameter is not in use
     * Always use [EDGE_WIDTH_IN_DP] instead.
     */
    override var width: Float
        get() = EDGE_WIDTH_IN_DP * uiDensity
        set(@Suppress("UNUSED_PARAMETER")width) {
            throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
        }

    /**
     * [height] parameter is not in use
     * Always use [EDGE_HEIGHT_IN_DP] instead.
     */
    override var height: Float
        get() = EDGE_HEIGHT_IN_DP * uiDensity
        set(@Suppress("UNUSED_PARAMETER")height) {
            throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
        }

    override fun getColor(): Int = paint.color

    /**
     * For example, a TOP_RIGHT edge whose base rotation is 10 reports 100 degrees.
     */
    override fun getRotation(): Float = super.getRotation() + when (type) {
        Type.TOP_LEFT -> 0
        Type.TOP_RIGHT -> 90
        Type.BOTTOM_RIGHT -> 180
        Type.BOTTOM_LEFT -> 270
    }

    override fun distanceTo(vectorPos: TransformedVector): Float {
        // This is the same local-origin distance as in ArrowThumbUIElement, and BaseUIElement
        // scales it with mapRadius before checking the touch radius.
        val vec = TransformedVector.obtain()
        vec.updateTransformation(vectorTransformation)
        vec.setDestination(vectorPos.sourceX, vectorPos.sourceY)

        val distance = GeometryUtils.distance(0f, 0f, vec.sourceX, vec.sourceY)
        vec.recycle()

        return distance
    }

    enum class Type {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

    /**
     * The width and height getters read the dp values on every access, while edgeColor is read
     * from the app resources once, when the companion initializes.
     */
    companion object {
        /**
         * Width of the corner edges in DP
         */
        @JvmField
        var EDGE_WIDTH_IN_DP = 14f

        /**
         * Height of the corner edges in DP
         */
        @JvmField
        var EDGE_HEIGHT_IN_DP = 14f

        /**
         * General edge color
         */
        @JvmField
        var edgeColor = ResourcesCompat.getColor(AppContext.getAppResource(), ResourceIds.edgeColor, AppContext.getAppContext().theme)
    }
}
