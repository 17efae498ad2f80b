/*
 * Draws an editable four-corner crop region over an image: the area outside the quadrilateral is
 * dimmed, its outline is stroked and each corner gets a round handle that can be dragged. Corners
 * are held as fractions 0..1 of the image size and mapped to view pixels with a fit-centre scale
 * and offsets that updateCropRectangle recomputes; touch handling, validation and drawing all read
 * those three fields. A drag commits only when the moved shape passes isValidRectangle, after
 * which the path is rebuilt and the view redrawn.
 */
package com.altarel.rtscannersdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.scanner.ColorIds
import app.scanner.DimenIds
import app.scanner.Quadrilateral
import kotlin.math.min
import kotlin.math.pow

class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Radius in pixels within which a touch grabs a corner; onTouch compares it squared against
     * squared distances.
     */
    private val touchRadius = resources.getDimension(DimenIds.touchRadius)
    private val handleRadius = resources.getDimension(DimenIds.handleRadius)
    private val strokeWidth = resources.getDimension(DimenIds.strokeWidth)
    /**
     * In view pixels; isValidRectangle divides it by scale before comparing edge distances.
     */
    private val edgeTolerance: Float = resources.getDimension(DimenIds.edgeTolerance)
    private val overlayPaint = Paint().apply {
        color = ContextCompat.getColor(context, ColorIds.overlay)
        style = Paint.Style.FILL
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = this@CropOverlayView.strokeWidth
        style = Paint.Style.STROKE
        color = Color.WHITE
    }

    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        // Only registers the listener; events cannot arrive until construction ends, by which time
        // the fields declared below are initialised.
        installTouchListener()
    }

    var cropRectangle: Quadrilateral? = null
    private var cropPath = Path()
    private var offsetX = 0f
    private var offsetY = 0f
    private var scale = 1f
    /**
     * Index into crop.corners of the corner being dragged, or -1 when none; set on ACTION_DOWN,
     * cleared on ACTION_UP.
     */
    private var activeHandle = -1
    /**
     * Gap between finger and grabbed corner at touch-down, so the corner keeps that gap while
     * moving instead of jumping under the finger.
     */
    private val dragOffset = PointF(0f, 0f)

    private fun installTouchListener() {
        setOnTouchListener { view: View, motionEvent: MotionEvent -> onTouch(this, view, motionEvent) }
    }

    companion object {
        /**
         * Runs with the overlay as receiver and returns true for every event, so the view consumes
         * the whole gesture.
         */
        fun onTouch(context: CropOverlayView, view: View, motionEvent: MotionEvent): Boolean {
            with (context) {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // With no region set nothing can be grabbed; return@with leaves the when
                        // and the method still returns true.
                        val crop = cropRectangle ?: return@with
                        // Picks the nearest corner within touchRadius, compared as squared
                        // distances: with touchRadius 40, a touch 30 px right and 20 px below a
                        // corner gives 1300 < 1600 and grabs it.
                        val point = crop.corners
                            .mapIndexed { index, pointF ->
                                index to (toViewX(pointF.x) - motionEvent.x).pow(2) + (toViewY(pointF.y) - motionEvent.y).pow(2)
                            }
                            .filter { (_, v) -> v < touchRadius * touchRadius }
                            .minByOrNull { (_, v) -> v }
                        activeHandle = if (point != null) point.first else -1
                        if (activeHandle != -1) {
                            val pointF = crop.corners[activeHandle]
                            val px = toViewX(pointF.x)
                            val py = toViewY(pointF.y)
                            dragOffset.x = px - motionEvent.x
                            dragOffset.y = py - motionEvent.y
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        activeHandle = -1
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (activeHandle == -1) return@with
                        val px = motionEvent.x + dragOffset.x
                        val py = motionEvent.y + dragOffset.y
                        cropRectangle?.let { crop ->
                            val corners = crop.corners.mapIndexed { index, pointF ->
                                if (index == activeHandle) {
                                    // Inverts toViewX/toViewY to get an image fraction, clamped so
                                    // the corner stays inside the image: px 540 with offsetX 0,
                                    // scale 0.54 and width 2000 gives 0.5.
                                    PointF((((px - offsetX) / scale) / crop.width).coerceIn(0f..1f),
                                        (((py - offsetY) / scale) / crop.height).coerceIn(0f..1f))
                                } else pointF
                            }
                            val newCrop = Quadrilateral(crop.width, crop.height, corners)
                            // A rejected shape is dropped and the corner stays where it was;
                            // passing it on would make updateCropRectangle throw.
                            if (isValidRectangle(newCrop)) {
                                updateCropRectangle(newCrop)
                            }
                        }
                    }
                }
            }
            return true
        }
    }

    /**
     * Maps a corner fraction to a view pixel; with no region set the image size factor is 1.
     */
    private fun toViewX(x: Float): Float =
        offsetX + x * (cropRectangle?.width ?: 1) * scale

    private fun toViewY(y: Float): Float =
        offsetY + y * (cropRectangle?.height ?: 1) * scale

    /**
     * Validation below uses the scale left from the previous call, before it is recomputed for cr.
     */
    fun updateCropRectangle(cr: Quadrilateral) {
        if (!isValidRectangle(cr)) throw IllegalArgumentException("CropRectangle must be valid!")
        cropRectangle = cr
        // Fit-centre: the smaller ratio keeps the whole image visible. A 1080x1920 view and a
        // 2000x3000 image give scale 0.54, offsetX 0, offsetY 150.
        // A view not laid out yet (no size) keeps its scale: a zero scale would make isValidRectangle
        // reject every later rectangle (edgeTolerance / 0).
        scale = min(width.toFloat() / cr.width, height.toFloat() / cr.height).takeIf { it > 0f } ?: scale
        offsetX = (width - cr.width * scale) / 2f
        offsetY = (height - cr.height * scale) / 2f
        // Traces the corners in the order top-left, top-right, bottom-right, bottom-left so the
        // closed path follows the outline.
        val p = Path()
        cropRectangle?.let { crop ->
            p.moveTo(toViewX(crop.topLeft.x), toViewY(crop.topLeft.y))
            p.lineTo(toViewX(crop.topRight.x), toViewY(crop.topRight.y))
            p.lineTo(toViewX(crop.bottomRight.x), toViewY(crop.bottomRight.y))
            p.lineTo(toViewX(crop.bottomLeft.x), toViewY(crop.bottomLeft.y))
            p.close()
        }
        cropPath = p
        invalidate()
    }

    /**
     * Each corner is checked against the two corners it shares edges with, and every signed
     * distance must clear the tolerance: top-left negative in x and y, bottom-right positive in
     * both, top-right positive in x and negative in y, bottom-left the reverse. An edgeTolerance
     * of 24 at scale 0.5 gives a margin of 48.
     */
    private fun isValidRectangle(quad: Quadrilateral): Boolean {
        val tol = edgeTolerance / scale
        return (Quadrilateral.edgeDistanceX(quad.topLeft, quad, quad.topRight, quad.bottomLeft) < -tol &&
                Quadrilateral.edgeDistanceY(quad.topLeft, quad, quad.topRight, quad.bottomLeft) < -tol &&
                Quadrilateral.edgeDistanceX(quad.topRight, quad, quad.topLeft, quad.bottomRight) > tol &&
                Quadrilateral.edgeDistanceY(quad.topRight, quad, quad.topLeft, quad.bottomRight) < -tol &&
                Quadrilateral.edgeDistanceX(quad.bottomRight, quad, quad.topRight, quad.bottomLeft) > tol &&
                Quadrilateral.edgeDistanceY(quad.bottomRight, quad, quad.topRight, quad.bottomLeft) > tol &&
                Quadrilateral.edgeDistanceX(quad.bottomLeft, quad, quad.topLeft, quad.bottomRight) < -tol &&
                Quadrilateral.edgeDistanceY(quad.bottomLeft, quad, quad.topLeft, quad.bottomRight) > tol
                )
    }


    /**
     * Re-fits the current region to the new size; a rectangle set before layout gets its first
     * real scale here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cropRectangle?.let { updateCropRectangle(it) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Inverse fill paints everything outside the path with the overlay colour, leaving the
        // crop area itself undimmed.
        cropPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        canvas.drawPath(cropPath, overlayPaint)

        cropPath.fillType = Path.FillType.EVEN_ODD
        canvas.drawPath(cropPath, borderPaint)

        // Handles are drawn last so they sit on top of the outline.
        cropRectangle?.let {
            for (point in it.corners) {
                canvas.drawCircle(toViewX(point.x), toViewY(point.y), handleRadius, handlePaint)
            }
        }
    }
}
