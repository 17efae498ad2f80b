/*
 * Draws a magnifier loupe at the colour pipette position and lets the user move it across the
 * image. The position lives in ColorPipetteState. onBoundsChanged seeds it at the centre,
 * onPrepare clamps it, and onScreenEvent moves it either by a tap or by a smoothed drag. Both
 * paths clamp it to bounds that updateBounds refreshes into one shared rectangle. onDraw paints a
 * disc in the current colour and a circular crop of the state's front bitmap. It then adds rings
 * and a crosshair, whose tint flips between dark and light with hysteresis on the target colour's
 * luminance.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.ChunkLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.GeometryUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ScreenEvent

class ColorPipetteLayer(stateHandler: StateHandler) : ChunkLayerBase(stateHandler) {

    companion object {
        /**
         * Radii are in density-independent units and are multiplied by uiDensity before drawing;
         * the outer ring is 8 units wider than the image disc.
         */
        const val INNER_RADIUS = 45
        const val OUTER_RADIUS = INNER_RADIUS + 8
    }


    /**
     * Pipette position captured at touch-down; drag moves are added to it, and it is shifted when
     * a drag runs past an edge.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    /**
     * Used to tell a tap (released within 150 ms) from a drag.
     */
    private var touchDownTime: Long = 0
    private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)

    // Remembered brightness state, switched with hysteresis
    private var brightBackground: Boolean = false

    /**
     * Reuses outerStrokePaint and overwrites its colour on every call, so a dark crosshair is
     * drawn over bright targets and a light one over dark targets.
     */
    private fun crosshairPaint(): Paint = outerStrokePaint.also { paint ->
        paint.color =
            if (isBrightBackground()) 0x66000000 else 0x66FFFFFF
    }

    /**
     * Permanent rectangle shared by every updateBounds call; each call overwrites it, so callers
     * must not keep or recycle the result.
     */
    private val bounds2 = MultiRect.obtainPermanent()

    /**
     * Fills the shared rectangle with the chunk bounds and pulls the right and bottom edges in by
     * one so that clamping stays on the last pixel. For example, a chunk spanning 0..1080 clamps x
     * to at most 1079.
     */
    private fun updateBounds(): MultiRect {
        return bounds2.also {
            showState.fillBounds(chunk, it)

            it.bottom -= 1f
            it.right -= 1f

            it.roundToIntegers()
        }
    }

    private val bitmapPaint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    /**
     * SRC_IN keeps bitmap pixels only where the white inner disc was drawn inside the saved layer,
     * which crops the magnified image to a circle. Filtering is off so enlarged pixels stay
     * blocky.
     */
    private val xferPaint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        isAntiAlias = true
        isFilterBitmap = false
    }

    private val innerPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    /**
     * The colour set here is replaced with the current colour before each draw.
     */
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = 0x66ffffff
        isAntiAlias = true
        isFilterBitmap = true
    }
    private val outerStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * uiDensity
        isAntiAlias = true
        isFilterBitmap = true
    }

    private val ringStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * uiDensity
        isAntiAlias = true
        isFilterBitmap = true
    }

    private fun ringPaint(): Paint = ringStrokePaint.also { paint ->
        paint.color =
            if (isBrightBackground()) 0x29000000 else 0x29FFFFFF
    }

    /**
     * Computes luma with Rec. 709 weights, rounds it and scales it to 0..1. The flag turns on
     * above 0.7 and off below 0.3, and between those it keeps its last value so the tint does not
     * flicker. For example, white gives 1.0 (bright) and mid grey 128 gives about 0.502, which
     * leaves the flag unchanged.
     */
    private fun isBrightBackground(): Boolean {
        val floatBrightness = Math.rint(
            (Color.red(colorPipetteState.targetColor) * .2126f +
                    Color.green(colorPipetteState.targetColor) * .7152f +
                    Color.blue(colorPipetteState.targetColor) * .0722f).toDouble()
        ).toFloat() / 255f

        if (!brightBackground && floatBrightness > 0.7) {
            brightBackground = true
        } else if (brightBackground && floatBrightness < 0.3) {
            brightBackground = false
        }
        return brightBackground
    }

    /**
     * Obtains a new square of side 2 × INNER_RADIUS dp centred on the pipette; the caller has to
     * recycle it.
     */
    private fun createLoupeRect(): MultiRect {
        return MultiRect.obtainFromFloats(
            -INNER_RADIUS * uiDensity,
            -INNER_RADIUS * uiDensity,
            INNER_RADIUS * uiDensity,
            INNER_RADIUS * uiDensity
        ).also {
            it.setCenter(colorPipetteState.positionX, colorPipetteState.positionY)
        }
    }

    /**
     * Re-clamps a stored position in case the image bounds shrank since it was set.
     */
    override fun onPrepare() {
        super.onPrepare()
        val imageRect = updateBounds()
        if (colorPipetteState.hasPosition()) {
            colorPipetteState.setPosition(
                MathUtils.clamp(colorPipetteState.positionX, imageRect.left, imageRect.right),
                MathUtils.clamp(colorPipetteState.positionY, imageRect.top, imageRect.bottom)
            )
        }
    }

    /**
     * xDiff and yDiff are the movement taken from the transform difference of a copied event. Both
     * obtained events are recycled at the end.
     */
    override fun onScreenEvent(event: ScreenEvent) {
        super.onScreenEvent(event)
        val newEvent = event.obtainCopy()
        val matrixEvent = newEvent.obtainTransformDifference()

        val imageRect = updateBounds()

        // A tap is a release under 150 ms after touch-down that moved less than 20 dp; it jumps
        // the pipette to the touch point minus the movement.
        if (event.isTouchUp && 150 > System.currentTimeMillis() - touchDownTime &&
            20 * uiDensity > GeometryUtils.distance(
                0f,
                0f,
                matrixEvent.xDiff,
                matrixEvent.yDiff
            )
        ) {
            val touchPoint = newEvent.getPosition(0)
            colorPipetteState.setPosition(
                MathUtils.clamp(touchPoint[0] - matrixEvent.xDiff, imageRect.left, imageRect.right),
                MathUtils.clamp(touchPoint[1] - matrixEvent.yDiff, imageRect.top, imageRect.bottom)
            )
        } else if (event.isTouchDown) {
            touchDownTime = System.currentTimeMillis()
            downX = colorPipetteState.positionX
            downY = colorPipetteState.positionY
        } else {
            // Every other event, including a slow release, drags relative to the down position.
            var cx = downX + matrixEvent.xDiff
            var cy = downY + matrixEvent.yDiff

            // On overshoot the down position is moved by the excess, so reversing direction moves
            // the loupe at once. For example, with left = 0, downX = 50 and xDiff = -80, cx
            // becomes 0 and downX becomes 80, so a later xDiff of -70 gives cx = 10.
            if (imageRect.left > cx) {
                downX += (imageRect.left - cx)
                cx = imageRect.left
            }
            if (imageRect.right < cx) {
                downX += (imageRect.right - cx)
                cx = imageRect.right
            }
            if (imageRect.top > cy) {
                downY += (imageRect.top - cy)
                cy = imageRect.top
            }
            if (imageRect.bottom < cy) {
                downY += (imageRect.bottom - cy)
                cy = imageRect.bottom
            }
            // Moves only halfway from the current position to the target on each event, which
            // smooths the motion.
            colorPipetteState.setPosition(
                cx * 0.5f + colorPipetteState.positionX * 0.5f,
                cy * 0.5f + colorPipetteState.positionY * 0.5f
            )
        }

        colorPipetteState.resetPending()

        matrixEvent.recycle()
        newEvent.recycle()
        flushShowState()
    }

    override fun hasChanges(): Boolean = false

    /**
     * Sets a centre position only when none exists, so a position the user already chose is kept.
     */
    override fun onBoundsChanged(bounds: Rect) {
        if (!colorPipetteState.hasPosition()) {
            colorPipetteState.setPosition(bounds.exactCenterX(), bounds.exactCenterY())
        }
    }

    override fun handleTouchEvent(event: ScreenEvent) = false

    /**
     * Draws only while the pipette state is current. The order matters: the colour disc goes
     * first, then the layer holding the white disc and SRC_IN bitmap, then rings and crosshair
     * after the restore so they are not cropped.
     */
    override fun onDraw(canvas: Canvas) {
        if (colorPipetteState.isCurrent) {
            val loupeRect = createLoupeRect()
            val cx = loupeRect.centerX()
            val cy = loupeRect.centerY()

            val drawRadiusOuter = OUTER_RADIUS * uiDensity
            fillPaint.color = colorPipetteState.currentColor
            canvas.drawCircle(cx, cy, drawRadiusOuter, fillPaint)

            canvas.saveLayer(loupeRect, bitmapPaint, Canvas.ALL_SAVE_FLAG)

            val drawRadius = INNER_RADIUS * uiDensity
            innerPaint.color = 0xffffffff.toInt()
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), drawRadius, innerPaint)

            colorPipetteState.acquireFrontBitmap()?.let { bitmap ->
                canvas.drawBitmap(bitmap, null, loupeRect, xferPaint)
            }
            // Released even when no bitmap was acquired.
            colorPipetteState.releaseFrontBitmap()

            canvas.restore()
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), drawRadius, ringPaint())
            canvas.drawCircle(loupeRect.centerX(), loupeRect.centerY(), drawRadiusOuter, ringPaint())

            // Each of the four crosshair arms runs from 2 dp to 5 dp from the centre, leaving the
            // sampled point uncovered.
            val inner = 2f * uiDensity
            val outer = inner + 3 * uiDensity
            canvas.drawLine(
                loupeRect.centerX(),
                loupeRect.centerY() - inner,
                loupeRect.centerX(),
                loupeRect.centerY() - outer,
                crosshairPaint()
            )
            canvas.drawLine(
                loupeRect.centerX(),
                loupeRect.centerY() + inner,
                loupeRect.centerX(),
                loupeRect.centerY() + outer,
                crosshairPaint()
            )
            canvas.drawLine(
                loupeRect.centerX() - inner,
                loupeRect.centerY(),
                loupeRect.centerX() - outer,
                loupeRect.centerY(),
                crosshairPaint()
            )
            canvas.drawLine(
                loupeRect.centerX() + inner,
                loupeRect.centerY(),
                loupeRect.centerX() + outer,
                loupeRect.centerY(),
                crosshairPaint()
            )
            loupeRect.recycle()
        }
    }
}
