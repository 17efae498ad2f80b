/*
 * Draws the focus-editing overlay (a circle, a pair of parallel lines or a single line, plus thumb
 * bitmaps) and turns touch gestures into new FocusSettings values. Two TransformedVector instances
 * carry the geometry: baseVector holds the focus as it was at touch start, and transformedVector
 * is the working copy that is drawn and edited. updateVectors must run before either is read so
 * both match the current chunk and stage size. On touch start findThumbType picks the grabbed
 * thumb; each later event rebuilds transformedVector from baseVector, applies the gesture
 * difference and writes the result to focusSettings. Visibility fades through animationValue,
 * which the animator drives.
 */
package ly.img.android.pesdk.backend.layer

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlin.math.roundToInt
import ly.img.android.pesdk.utils.RangeUtils
import ly.img.android.AppContext
import ly.img.android.pesdk.backend.layer.base.ChunkLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.GeometryUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ScreenEvent
import ly.img.android.pesdk.utils.TransformedVector
import to.ThumbResources

/**
 * This is a visual ForegroundLayer class that renders the thumbs and lines for Focus editing.
 */
open class FocusUILayer(stateHandler: StateHandler) : ChunkLayerBase(stateHandler) {

    /**
     * Runs from 1 to 0; each frame is copied into animationValue, which scales the overlay alpha.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
    /**
     * Starts at 0, so nothing is drawn until setStayVisible sets it to 1.
     */
    private var animationValue: Float = 0f
    private val paint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        // Base colour is translucent white, but onDraw overrides the alpha on every frame.
        color = 0x60ffffff
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val focusRect: RectF = RectF()

    /**
     * Set once per gesture on touch start and read by every following move event of that gesture.
     */
    private var thumbType: FocusUILayer.FOCUS_THUMB_TYPE = FOCUS_THUMB_TYPE.NONE

    /**
     * The focus settings state
     */
    private val focusSettings = stateHandler.getStateModel(FocusSettings::class.java)
    /**
     * The centre thumb is drawn at each focus centre; the edge thumb marks the outer radius.
     */
    private val centerThumb: Bitmap = BitmapUtils.decodeBitmap(AppContext.getAppResource(), ThumbResources.CENTER)
    private val edgeThumb: Bitmap = BitmapUtils.decodeBitmap(AppContext.getAppResource(), ThumbResources.EDGE)

    /**
     * Shared scratch matrix for drawCenterThumb, drawAlignedThumb and transformPoints; each of
     * them resets it before use.
     */
    private val matrix = TransformMatrix.permanent()
    private val thumbRect = RectF()
    private val baseVector = TransformedVector()
    private val transformedVector = TransformedVector()

    /**
     * Always declines the touch; gestures are handled in onScreenEvent instead.
     */
    override fun handleTouchEvent(event: ScreenEvent): Boolean {
        return false
    }

    /**
     * Rotates the canvas about (x, y) so the thumb follows the focus angle; the save/restore pair
     * keeps that rotation from leaking into later drawing.
     */
    private fun drawCenterThumb(canvas: Canvas, x: Float, y: Float, angle: Float, radius: Float) {
        canvas.save()
        matrix.reset()
        matrix.setRotate(angle, x, y)
        canvas.concat(matrix)
        // The half sizes come from RangeUtils.coerceAtMost applied to the bitmap half size and the
        // inner radius.
        val rX = RangeUtils.coerceAtMost(centerThumb.width / 2f, radius)
        val rY = RangeUtils.coerceAtMost(centerThumb.height / 2f, radius)
        thumbRect.set(x - rX, y - rY, x + rX, y + rY)
        canvas.drawBitmap(centerThumb, null, thumbRect, paint)
        canvas.restore()
    }

    /**
     * Places the edge thumb at distance offset from (x, y) along the rotated vertical. With BOTTOM
     * its lower edge sits on that point, and with CENTER it is centred on it.
     */
    private fun drawAlignedThumb(canvas: Canvas, x: Float, y: Float, angle: Float, offset: Float, aligment: THUMB_ALIGNMENT) {
        canvas.save()
        matrix.reset()
        matrix.setRotate(angle, x, y)
        canvas.concat(matrix)
        when (aligment) {
            THUMB_ALIGNMENT.BOTTOM -> thumbRect.set(x - edgeThumb.width / 2f,
                    y - edgeThumb.height - offset,
                    x + edgeThumb.width / 2f,
                    y - offset)
            THUMB_ALIGNMENT.CENTER -> thumbRect.set(x - edgeThumb.width / 2f,
                    y - edgeThumb.height / 2f - offset,
                    x + edgeThumb.width / 2f,
                    y + edgeThumb.height / 2f - offset)
        }

        canvas.drawBitmap(edgeThumb, null, thumbRect, paint)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        // Draws only while paused is set and the mode is LINEAR, MIRRORED or RADIAL; NO_FOCUS and
        // GAUSSIAN show no overlay.
        if (paused && visibleModes.contains(focusSettings.getFocusMode2())) {

            // Refreshes both vectors so the relative focus values map to current screen
            // coordinates.
            updateVectors()

            transformedVector.setRelativeSourceSize(
                    focusSettings.getFocusX2().toDouble(),
                    focusSettings.getFocusY2().toDouble(),
                    focusSettings.getInnerRadius().toDouble(),
                    focusSettings.getOuterRadius().toDouble(),
                    focusSettings.getFocusAngle2()
            )

            val x = transformedVector.destinationX
            val y = transformedVector.destinationY
            val angle = transformedVector.getDestinationRotation()
            // Inner radius is stored as the vector's width and outer radius as its height, the
            // same mapping that onScreenEvent writes back.
            val innerRadius = transformedVector.getDestinationWidth()
            val outerRadius = transformedVector.getDestinationHeight()

            // Fully faded overlays skip all drawing work.
            if (animationValue > 0) {
                paint.strokeWidth = 2f * density
                // Alpha tops out at 128. For example, animationValue 0.5 gives (128 ×
                // 0.5).roundToInt() = 64.
                paint.alpha = (128 * animationValue).roundToInt()

                when (focusSettings.getFocusMode2()) {
                    FocusSettings.MODE.RADIAL -> {
                        focusRect.set(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius)
                        canvas.drawOval(focusRect, paint)
                        drawCenterThumb(canvas, x, y, angle, innerRadius)
                        drawAlignedThumb(canvas, x, y, angle, outerRadius, THUMB_ALIGNMENT.BOTTOM)
                        // The second thumb is turned 180° so it sits at the same distance on the
                        // opposite side of the centre.
                        drawAlignedThumb(canvas, x, y, angle + 180f, outerRadius, THUMB_ALIGNMENT.BOTTOM)
                    }
                    FocusSettings.MODE.MIRRORED -> {
                        // Makes the lines long enough to cross the whole view at any angle. For
                        // example, bounds of 1080×1920 give maxD = 9600.
                        val maxD = 5f * max(bounds.width(), bounds.height())
                        // Two horizontal lines at ±innerRadius from the centre, as four endpoint
                        // pairs, before rotation.
                        val points = floatArrayOf(x - maxD, y - innerRadius, x + maxD, y - innerRadius, x - maxD, y + innerRadius, x + maxD, y + innerRadius)

                        // Rotates the endpoints about the centre in place, so the same array is
                        // then read back.
                        transformPoints(x, y, angle, points)
                        canvas.drawLine(points[0], points[1], points[2], points[3], paint)
                        canvas.drawLine(points[4], points[5], points[6], points[7], paint)

                        drawCenterThumb(canvas, x, y, angle, innerRadius)
                        drawAlignedThumb(canvas, x, y, angle, outerRadius, THUMB_ALIGNMENT.BOTTOM)
                        drawAlignedThumb(canvas, x, y, angle + 180f, outerRadius, THUMB_ALIGNMENT.BOTTOM)
                    }
                    FocusSettings.MODE.LINEAR -> {
                        val maxD = 5 * max(bounds.width(), bounds.height()).toFloat()

                        // One line through the centre, rotated to the focus angle.
                        val points = transformPoints(x, y, angle, floatArrayOf(x - maxD, y, x + maxD, y))

                        drawCenterThumb(canvas, x, y, angle, innerRadius)
                        canvas.drawLine(points[0], points[1], points[2], points[3], paint)
                        drawAlignedThumb(canvas, x, y, angle, outerRadius, THUMB_ALIGNMENT.CENTER)
                    }
                    else -> {
                    }
                }

            }
        }
    }


    /**
     * Rotates points about (x, y) by the given degrees, overwriting the array it is given and
     * returning that same array.
     */
    @Synchronized
    protected fun transformPoints(x: Float, y: Float, rotation: Float, points: FloatArray): FloatArray {
        matrix.reset()
        matrix.setRotate(rotation, x, y)
        matrix.mapPoints(points)
        return points
    }

    /**
     * Both vectors get the same chunk and stage size. baseVector is refreshed here even though its
     * source values only change on touch start.
     */
    private fun updateVectors() {
        val iTransformChunk = showState.getStageRect()
        baseVector.updateTransformation(chunk,
                iTransformChunk.width(),
                iTransformChunk.height())
        transformedVector.updateTransformation(chunk,
                iTransformChunk.width(),
                iTransformChunk.height())
    }

    /**
     * Ignores events in the same cases where onDraw draws nothing. Every handled event ends with
     * updateChunk.
     */
    override fun onScreenEvent(event: ScreenEvent) {
        if (paused && visibleModes.contains(focusSettings.getFocusMode2())) {
            // 0: touch down, 1: touch up
            when (event.getAction()) {
                0 -> {
                    // Touch down keeps the overlay fully visible, and touch up starts the delayed
                    // fade.
                    setStayVisible(true)
                }

                1 -> {
                    setStayVisible(false)
                }
            }

            updateVectors()

            // The obtained copy is recycled at the end of this method; the transform difference
            // and the crop rect are returned the same way.
            val e = event.obtainScreenEvent()

            // Touch start records the current focus in baseVector; every later event measures from
            // that snapshot.
            if (event.isTouchStart()) {
                baseVector.setRelativeSourceSize(
                        focusSettings.getFocusX2().toDouble(),
                        focusSettings.getFocusY2().toDouble(),
                        focusSettings.getInnerRadius().toDouble(),
                        focusSettings.getOuterRadius().toDouble(),
                        focusSettings.getFocusAngle2()
                )

                if (event.getPointerCount() == 1) {
                    val pos: FloatArray = e.getPosition(0)

                    // Only single-finger touches can grab a thumb; otherwise thumbType keeps its
                    // previous value.
                    thumbType = findThumbType(pos)
                    when {
                        (thumbType == FOCUS_THUMB_TYPE.INNER_RADIUS && focusSettings.getFocusMode2() == FocusSettings.MODE.RADIAL)
                                || thumbType == FOCUS_THUMB_TYPE.OUTER_RADIUS -> {
                            // For radius drags the focus centre is pinned as the fixed point, so
                            // the difference reports rotation and distance around it rather than a
                            // translation.
                            e.setFixedCenterPoint(baseVector.destinationX, baseVector.destinationY)
                        }
                    }
                }


            } else {

                // Resets transformedVector to the touch-start geometry on every move and then
                // applies the gesture difference on top of it.
                transformedVector.setSourceSize(baseVector.sourceX,
                        baseVector.sourceY,
                        baseVector.getSourceWidth(),
                        baseVector.getSourceHeight(),
                        baseVector.getSourceRotation())

                when {
                    (thumbType == FOCUS_THUMB_TYPE.INNER_RADIUS && focusSettings.getFocusMode2() == FocusSettings.MODE.RADIAL)
                            || thumbType == FOCUS_THUMB_TYPE.OUTER_RADIUS -> {
                        e.setFixedCenterPoint(baseVector.destinationX, baseVector.destinationY)
                    }
                }

                val diff = e.obtainTransformDifference()

                when {
                    // The outer thumb both rotates the focus and changes the outer radius.
                    thumbType == FOCUS_THUMB_TYPE.OUTER_RADIUS -> {
                        transformedVector.setDestinationRotation(transformedVector.getDestinationRotation() + diff.angleDiff)
                        transformedVector.setDestinationHeight(transformedVector.getDestinationHeight() + diff.distanceDiff)
                        if (focusSettings.getFocusMode2() == FocusSettings.MODE.LINEAR) {
                            // In LINEAR mode the inner radius follows the outer radius at half its
                            // size. For example, an outer radius of 200 gives an inner radius of
                            // 100.
                            transformedVector.setDestinationWidth(transformedVector.getDestinationHeight() / 2)
                        }
                    }
                    thumbType == FOCUS_THUMB_TYPE.INNER_RADIUS -> {
                        when {
                            focusSettings.getFocusMode2() == FocusSettings.MODE.RADIAL -> {
                                // In RADIAL mode the inner radius grows by the change in distance
                                // from the pinned centre.
                                transformedVector.setDestinationWidth(transformedVector.getDestinationWidth() + diff.distanceDiff)
                            }
                            focusSettings.getFocusMode2() == FocusSettings.MODE.MIRRORED -> {
                                // Un-rotates the drag start and end points about the centre so the
                                // bands lie horizontal. After that, only the y coordinates matter.
                                val pointArray = transformPoints(baseVector.destinationX, baseVector.destinationY, chunk.mapRotation(-baseVector.getDestinationRotation()), floatArrayOf(diff.startX, diff.startY, diff.endX, diff.endY))
                                // The sign depends on whether the end point lies above the centre,
                                // inverted when the chunk is flipped. Unflipped, ending below the
                                // centre gives move = endY − startY, so dragging down 20 px widens
                                // by 20; ending above gives startY − endY, so dragging up widens.
                                val offsetTop = if (chunk.isFlipped() != (pointArray[3] < baseVector.destinationY)) pointArray[3] else pointArray[1]
                                val offsetBottom = if (chunk.isFlipped() != (pointArray[3] < baseVector.destinationY)) pointArray[1] else pointArray[3]
                                val move = offsetBottom - offsetTop
                                transformedVector.setDestinationWidth(transformedVector.getDestinationWidth() + move)
                            }
                        }
                    }
                    else -> {
                        // With no thumb grabbed, the gesture moves, rotates and scales the whole
                        // focus, scaling both radii by the same factor.
                        transformedVector.translateDestination(diff.xDiff, diff.yDiff)
                        transformedVector.setDestinationRotation(transformedVector.getDestinationRotation() + diff.angleDiff)
                        transformedVector.setDestinationWidth(transformedVector.getDestinationWidth() * diff.scale)
                        transformedVector.setDestinationHeight(transformedVector.getDestinationHeight() * diff.scale)

                        //cut off on crop rect
                        val cropRect: MultiRect = MultiRect.obtain().also { showState.fillBounds(chunk, it) }
                        // Keeps the focus centre inside the crop bounds that showState fills for
                        // this chunk.
                        val clampX: Float = MathUtils.clamp(transformedVector.destinationX, cropRect.getLeft(), cropRect.getRight())
                        val clampY: Float = MathUtils.clamp(transformedVector.destinationY, cropRect.getTop(), cropRect.getBottom())
                        val diffX = clampX - transformedVector.destinationX
                        val diffY = clampY - transformedVector.destinationY

                        //Update the current trs
                        if (diffX != 0f || diffY != 0f) {
                            // Shifts the touch-start snapshot by the clamped amount so the next
                            // move does not jump back outside the crop.
                            baseVector.setDestination(baseVector.destinationX + diffX, baseVector.destinationY + diffY)
                        }

                        transformedVector.setDestinationPosition(clampX, clampY)
                        cropRect.recycle()
                    }
                }

                // Stores the result as relative source values: width is the inner radius, height
                // the outer radius.
                focusSettings.setFocus(
                        transformedVector.relativeSourceX.toFloat(),
                        transformedVector.relativeSourceY.toFloat(),
                        transformedVector.relativeSourceWidth.toFloat(),
                        transformedVector.relativeSourceHeight.toFloat(),
                        transformedVector.getSourceRotation()
                )

                diff.recycle()
            }

            e.recycle()

            updateChunk()
        }
    }

    protected fun findThumbType(screenTouchPos: FloatArray): FOCUS_THUMB_TYPE {
        return when {
            // The outer radius is tested first, so a touch near both thumbs grabs the outer one.
            isTouchOnOuterRadius(screenTouchPos) -> FOCUS_THUMB_TYPE.OUTER_RADIUS
            isTouchOnInnerRadius(screenTouchPos) -> FOCUS_THUMB_TYPE.INNER_RADIUS
            else -> FOCUS_THUMB_TYPE.NONE
        }
    }

    /**
     * Returns true when the touch lies within thumbSize × density of an inner boundary. For
     * example, 24 dp at density 2 gives 48 px.
     */
    protected fun isTouchOnInnerRadius(screenTouchPos: FloatArray): Boolean {
        val thumbCenterDist = when (focusSettings.getFocusMode2()) {
            FocusSettings.MODE.RADIAL -> {
                // In RADIAL mode this is the distance from the touch to the circle itself, not to
                // a thumb.
                abs(baseVector.getDestinationWidth() - GeometryUtils.distance(
                        screenTouchPos[0], screenTouchPos[1],
                        baseVector.destinationX, baseVector.destinationY)
                )
            }
            FocusSettings.MODE.MIRRORED -> {
                // Rotates the touch by the negative angle so it can be compared with the two
                // horizontal bands at centre y ± width.
                val centerThumbPos = transformPoints(baseVector.destinationX, baseVector.destinationY, -baseVector.getDestinationRotation(), floatArrayOf(screenTouchPos[0], screenTouchPos[1]))
                min(abs(centerThumbPos[1] - baseVector.destinationY + baseVector.getDestinationWidth()),
                        abs(centerThumbPos[1] - baseVector.destinationY - baseVector.getDestinationWidth()))
            }
            // LINEAR, NO_FOCUS and GAUSSIAN have no draggable inner boundary.
            FocusSettings.MODE.NO_FOCUS, FocusSettings.MODE.LINEAR, FocusSettings.MODE.GAUSSIAN -> return false
        }

        return thumbSize * density >= thumbCenterDist
    }

    protected fun isTouchOnOuterRadius(touchPos: FloatArray): Boolean {
        //thumbs with offset
        val thumbLineTopPos = transformPoints(baseVector.destinationX, baseVector.destinationY, baseVector.getDestinationRotation(), floatArrayOf(baseVector.destinationX, baseVector.destinationY - baseVector.getDestinationHeight(), baseVector.destinationX, baseVector.destinationY + baseVector.getDestinationHeight()))

        val dToTopThumb = GeometryUtils.distance(touchPos[0], touchPos[1], thumbLineTopPos[0], thumbLineTopPos[1])
        // LINEAR draws only one edge thumb, so only the first position counts; other modes take
        // whichever thumb is nearer.
        return (if (focusSettings.getFocusMode2() != FocusSettings.MODE.LINEAR)
            RangeUtils.coerceAtMost(GeometryUtils.distance(touchPos[0], touchPos[1], thumbLineTopPos[2], thumbLineTopPos[3]), dToTopThumb)
        else
            dToTopThumb) <= thumbSize * density
    }

    override fun onRelease2() {
        super.onRelease2()
        invalidateUi()
    }

    override fun onPrepare() {
        super.onPrepare()
        invalidateUi()
    }

    /**
     * Any two instances of the same runtime class count as equal, and hashCode below is consistent
     * with that.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && this.javaClass == other.javaClass
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun applyState(showState: EditorShowState) {
        super.applyState(showState)
    }

    /**
     * Always reports no changes.
     */
    override fun hasChanges(): Boolean {
        return false
    }

    /**
     * On Bounds of Canvas Changes!
     *
     * @param bounds The Size of the Canvas
     */
    override fun onBoundsChanged(bounds: Rect) {
        // Layout changes only need the chunk refreshed; the vectors are recomputed on the next
        // draw or event.
        updateChunk()
    }

    fun showFocus() {
        setStayVisible(true)
    }

    fun refreshUi() {
        updateChunk()
    }

    fun startFadeOut() {
        //Fade out the thumbs unless focus is off
        if (focusSettings.getFocusMode2() != FocusSettings.MODE.NO_FOCUS) {
            setStayVisible(false)
        }

        updateChunk()
    }

    /**
     * True holds the overlay fully opaque. False resets it to full and restarts the animator, so
     * the fade begins after startDelay.
     */
    protected fun setStayVisible(stay: Boolean) {
        if (stay) {
            animator.cancel()
            animationValue = 1f
        } else {
            animationValue = 1f
            animator.cancel()
            animator.start()
        }
        invalidateUi()
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        // Falls back to 0, which hides the overlay, if the animated value is not a Float.
        animationValue = animation.animatedValue as? Float ?: 0f
        invalidateUi()
    }

    /**
     * Holder that stores constants for various settings of this class
     */
    companion object {
        /**
         * Read only in init, so changing these values affects only layers created afterwards.
         */
        var startDelay: Long = 2000L
        var animationDuration: Long = 500L

        /**
         * The focus modes for which onDraw and onScreenEvent act.
         */
        private val visibleModes = ArrayList<FocusSettings.MODE>().apply {
            add(FocusSettings.MODE.LINEAR)
            add(FocusSettings.MODE.MIRRORED)
            add(FocusSettings.MODE.RADIAL)
        }

        /**
         * Touch tolerance around the thumbs (in dp)
         */
        var thumbSize: Float = 24f
    }

    /**
     * Fade timing comes from the companion values at construction; updates arrive through
     * onAnimationUpdate.
     */
    init {
        animator.duration = animationDuration
        animator.startDelay = startDelay
        animator.addUpdateListener { onAnimationUpdate(it) }
    }

    /**
     * Which handle the current gesture grabbed; NONE means the whole focus is moved.
     */
    protected enum class FOCUS_THUMB_TYPE {
        NONE,
        INNER_RADIUS,
        OUTER_RADIUS
    }

    /**
     * Where the edge thumb sits relative to its anchor point in drawAlignedThumb.
     */
    protected enum class THUMB_ALIGNMENT {
        CENTER,
        BOTTOM
    }
}
