package snap

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint

import kotlin.math.abs
import kotlin.math.min

import ly.img.android.AppContext
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.SnapUtils
import ly.img.android.pesdk.utils.AngleUtils
import ly.img.android.pesdk.utils.ColorResolver

import kotlin.ranges.coerceAtMost

/**
 * This class allows to make snap functions for sprite alignment
 * and draw guides on the Screen.
 */
class SnapGuides(
    /**
     * Snap range in dp.
     */
    snapRangeInDP: Float,
    /**
     * Left snap padding as a fraction of the smaller side of the area.
     * An infinite or NaN value disables it.
     */
    private val snapPaddingInPercentageLeft: Float,
    /**
     * Top snap padding as a fraction of the smaller side of the area.
     * An infinite or NaN value disables it.
     */
    private val snapPaddingInPercentageTop: Float,
    /**
     * Right snap padding as a fraction of the smaller side of the area.
     * An infinite or NaN value disables it.
     */
    private val snapPaddingInPercentageRight: Float,
    /**
     * Bottom snap padding as a fraction of the smaller side of the area.
     * An infinite or NaN value disables it.
     */
    private val snapPaddingInPercentageBottom: Float,
    /**
     * If the sprite should snap to the horizontal center.
     *
     */
    private val snapToHorizontalCenter: Boolean,
    /**
     * If the sprite should snap to the vertical center.
     *
     */
    private val snapToVerticalCenter: Boolean,
    /**
     * All rotation degree values to where the sprite should snap.
     */
    rotationSnapPoints: FloatArray,
    stateHandler: StateHandler
) {
  // read-only vars only updated once and then cached
  private val density = AppContext.getAppResources().displayMetrics.density
  /**
   * Range in pixels: for example, 10 dp at density 2.5 gives 25 px.
   */
  private val snapRange: Float = density * snapRangeInDP
  private val rotationSnapPoints: FloatArray

  private val hasTopPadding = !snapPaddingInPercentageTop.isInfinite() && !snapPaddingInPercentageTop.isNaN()
  private val hasLeftPadding = !snapPaddingInPercentageLeft.isInfinite() && !snapPaddingInPercentageLeft.isNaN()
  private val hasRightPadding = !snapPaddingInPercentageRight.isInfinite() && !snapPaddingInPercentageRight.isNaN()
  private val hasBottomPadding = !snapPaddingInPercentageBottom.isInfinite() && !snapPaddingInPercentageBottom.isNaN()

  /**
   * The count of snapPoints
   */
  private val horizontalSnapCount =
      booleanArrayOf(snapToHorizontalCenter, hasLeftPadding, hasRightPadding).count { it }
  private val verticalSnapCount =
      booleanArrayOf(snapToVerticalCenter, hasTopPadding, hasBottomPadding).count { it }

  private val hasRotationPoints = rotationSnapPoints.isNotEmpty()

  private val hasHorizontalSnap = horizontalSnapCount > 0
  private val hasVerticalSnap = verticalSnapCount > 0

  private val guidePaint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
    style = Paint.Style.STROKE
    color = ColorResolver.resolveColor(stateHandler, GuideColors.horizontalColor, null)
    // Stroke width equal to density draws a 1 dp line.
    strokeWidth = density
  }

  private val rotationPaint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
    style = Paint.Style.STROKE
    color = ColorResolver.resolveColor(stateHandler, GuideColors.rotationColor, null)
    strokeWidth = density
    strokeCap = Paint.Cap.ROUND
    // Dashes are 3 dp on and 3 dp off at any density.
    pathEffect = DashPathEffect(floatArrayOf(3 * density, 3 * density), 0f)
  }

  private val rotationBoxPaint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
    style = Paint.Style.STROKE
    color = ColorResolver.resolveColor(stateHandler, GuideColors.rotationBoxColor, null)
    strokeWidth = density
    strokeCap = Paint.Cap.ROUND
    pathEffect = DashPathEffect(floatArrayOf(3 * density, 3 * density), 0f)
  }

  // non-concurrent reused Arrays
  private val snapFlags = booleanArrayOf(false)
  /**
   * One slot per enabled snap point. The compute methods return these shared arrays, so each call
   * overwrites the previous result and callers must not keep it.
   */
  private val horizontalSnapValues = FloatArray(horizontalSnapCount)
  private val verticalSnapValues = FloatArray(verticalSnapCount)

  // current states
  private var horizontalSnapped = false
  private var verticalSnapped = false
  private var rotationSnapped = false

  /**
   * Offset after the snapping
   */
  var snapOffsetX = 0F
    private set

  /**
   * Offset after the snapping
   */
  var snapOffsetY = 0F
    private set

  /**
   * Appends first point + 360 unless the last point is already within 0.1 of it, then sorts, so a
   * turn past the top wraps to the first point. Example: 0, 90, 180, 270 becomes 0, 90, 180, 270,
   * 360. An empty array stays empty, because the defaults give 360 - 360 = 0.
   */
  init {
    // Add a zero point to force a 360° as snap point
    val firstNotZeroSnapPoint = rotationSnapPoints.firstOrNull() ?: 0F
    val lastNotZeroSnapPoint = rotationSnapPoints.lastOrNull() ?: 360F
    val zeroSnapPoint = firstNotZeroSnapPoint + 360F
    val diffFromSnapPoints = zeroSnapPoint - lastNotZeroSnapPoint
    // 0.1 tolerance avoids adding a near-duplicate of an existing end point.
    if (diffFromSnapPoints < 0.1) {
      this.rotationSnapPoints = rotationSnapPoints.copyOf()
    } else {
      this.rotationSnapPoints = rotationSnapPoints
          .copyOf(rotationSnapPoints.size + 1)
          .also { it[it.size - 1] = zeroSnapPoint }
    }
    this.rotationSnapPoints.sort()
  }

  /**
   * Draw guides to reflect snap position
   */
  fun drawGuides(
      canvas: Canvas,
      spriteVector: TransformedVector,
      spriteRect: MultiRect,
      spriteRectBounds: MultiRect, visibleArea: MultiRect
  ) {
    var useTransformedRect = false
    // draw line
    canvas.save()
    canvas.clipRect(visibleArea)

    if (horizontalSnapped) {
      val referenceCenterX = visibleArea.centerX()
      val guideCenterX = spriteRectBounds.centerX()
      val centeredCorrection = spriteRectBounds.width() - visibleArea.width() < 0F
      val guideX: Float

      // A sprite center within 1 px of the visible center draws the guide through the center, not
      // at an edge.
      if (abs(guideCenterX - referenceCenterX) <= 1) {
        guideX = spriteRectBounds.centerX()
      } else if (guideCenterX < referenceCenterX == centeredCorrection) { // is LEFT
        guideX = spriteRectBounds.left
        useTransformedRect = true
      } else if (guideCenterX > referenceCenterX == centeredCorrection) { // is RIGHT
        guideX = spriteRectBounds.right
        useTransformedRect = true
      } else {
        guideX = 0F
      }

      canvas.drawLine(guideX, visibleArea.top, guideX, visibleArea.bottom, guidePaint)
    }
    if (verticalSnapped) {
      val referenceCenterY = visibleArea.centerY()
      val guideCenterY = spriteRectBounds.centerY()
      val centeredCorrection = spriteRectBounds.height() - visibleArea.height() < 0F
      val guideY: Float

      if (abs(guideCenterY - referenceCenterY) <= 1) {
        guideY = spriteRectBounds.centerY()
      } else if (guideCenterY < referenceCenterY == centeredCorrection) { // is Top
        guideY = spriteRectBounds.top
        useTransformedRect = true
      } else if (guideCenterY > referenceCenterY == centeredCorrection) { // is Bottom
        guideY = spriteRectBounds.bottom
        useTransformedRect = true
      } else {
        guideY = 0F
      }

      canvas.drawLine(visibleArea.left, guideY, visibleArea.right, guideY, guidePaint)
    }

    // The rotated sprite box is drawn only when a guide sits on an edge rather than through the
    // center.
    if (useTransformedRect) {
      // draw rect
      canvas.save()
      canvas.rotate(spriteVector.getDestinationRotation(), spriteRect.centerX(), spriteRect.centerY())
      canvas.drawRect(spriteRect, rotationBoxPaint)
      canvas.restore()
    }

    if (rotationSnapped) {
      // The ±10000 endpoints make the line long enough to cross any visible area once rotated and
      // translated; the clip trims it.
      val guideLine = floatArrayOf(
          -10000f, 0f,
          10000f, 0f
      )

      val matrix = TransformMatrix.obtain()
      matrix.postRotate(spriteVector.getDestinationRotation())
      matrix.postTranslate(spriteVector.destinationX, spriteVector.destinationY)
      matrix.mapPoints(guideLine)
      matrix.recycle()

      canvas.drawLine(
          guideLine[0],
          guideLine[1],
          guideLine[2],
          guideLine[3],
          rotationPaint
      )
    }

    canvas.restore()
  }

  /**
   * Calculate snap points in x axis
   * @param area The mapped rectangle in screen space.
   * @param spriteRect The logic rectangle without any transformations applied.
   */
  fun computeHorizontalSnapPoints(area: MultiRect, spriteRect: MultiRect): FloatArray {
    // Only the last enabled point skips the index increment, so the writes exactly fill the sized
    // array. The values are sorted ascending before return.
    val snapPointsValues = horizontalSnapValues
    var snapPointsIndex = 0

    val percentageBase = min(area.width(), area.height())

    if (hasLeftPadding) {
      // Example: percentageBase 1000 and padding 0.05 put the point 50 past area.left, plus half of
      // spriteRect.width().
      snapPointsValues[snapPointsIndex++] =
          area.left + percentageBase * snapPaddingInPercentageLeft + spriteRect.width() / 2f
    }
    if (snapToHorizontalCenter) {
      snapPointsValues[snapPointsIndex++] = area.centerX()
    }
    if (hasRightPadding) {
      snapPointsValues[snapPointsIndex] =
          area.left + area.width() - percentageBase * snapPaddingInPercentageRight - spriteRect.width() / 2f
    }

    snapPointsValues.sort()

    return snapPointsValues
  }

  /**
   * Calculate snap points in y axis
   * @param area The mapped rectangle in screen space.
   * @param spriteRect The logic rectangle without any transformations applied.
   */
  fun computeVerticalSnapPoints(area: MultiRect, spriteRect: MultiRect): FloatArray {
    val snapPointsValues = verticalSnapValues
    var snapPointsIndex = 0

    val percentageBase = min(area.width(), area.height())

    if (hasTopPadding) {
      snapPointsValues[snapPointsIndex++] =
          area.top + percentageBase * snapPaddingInPercentageTop + spriteRect.height() / 2f
    }
    if (snapToVerticalCenter) {
      snapPointsValues[snapPointsIndex++] = area.centerY()
    }
    if (hasBottomPadding) {
      snapPointsValues[snapPointsIndex] =
          area.top + area.height() - percentageBase * snapPaddingInPercentageBottom - spriteRect.height() / 2f
    }

    snapPointsValues.sort()

    return snapPointsValues
  }

  /**
   * Returns true if some snapping is applied to the current value.
   */
  fun hasSnapOffset() = snapOffsetX != 0F || snapOffsetY != 0F

  /**
   * Compute and snap a new rotation suggestion
   *
   * @param rotation The suggested value in degree
   * @param pointDistance Distance combined with the snap range to limit the snapping
   * @param keepState If false, the rotation guide is hidden
   */
  fun snapRotation(rotation: Float, pointDistance: Float, keepState: Boolean): Float {
    var newValue = rotation
    if (hasRotationPoints) {
      val limit = SnapUtils.angleOfRange(
          pointDistance,
          snapRange
      ).coerceAtMost(20f)

      newValue =
          SnapUtils.snap(AngleUtils.normalizeDegrees(newValue), rotationSnapPoints, limit, false)
      // The guide shows only on an exact match with a snap point and only when keepState is true.
      // A rotation left between points hides it.
      rotationSnapped = keepState && newValue in rotationSnapPoints.toList()
    }
    return newValue
  }

  /**
   * Returns a new snap suggestion
   *
   * @param rotation The suggested value in degree
   * @param pointDistance Distance combined with the snap range to limit the snapping
   */
  fun previewRotation(rotation: Float, pointDistance: Float): Float {
    var newValue = rotation
    if (hasRotationPoints) {
      val limit = SnapUtils.angleOfRange(
          pointDistance,
          snapRange
      ).coerceAtMost(20f)

      newValue =
          SnapUtils.nearestInRange(AngleUtils.normalizeDegrees(newValue), rotationSnapPoints, limit, false)
    }
    return newValue
  }

  /**
   * Snap the horizontal value proposal
   *
   * @param x Value to snap a position for
   * @param area The mapped rectangle in screen space.
   * @param spriteRect The logic rectangle without any transformations applied.
   */
  fun snapHorizontal(x: Float, area: MultiRect, spriteRect: MultiRect): Float {
    var newValue = x
    if (hasHorizontalSnap) {
      newValue = SnapUtils.snap(
          newValue,
          computeHorizontalSnapPoints(area, spriteRect), snapRange, true,
          snapFlags
      )
      // snapFlags is shared with snapVertical, so it is read right after the call and before the
      // other axis reuses it.
      horizontalSnapped = snapFlags[0]
    }
    return newValue
  }

  /**
   * Return a new horizontal position suggestion
   */
  fun previewHorizontal(x: Float, area: MultiRect, spriteRect: MultiRect) =
      if (hasHorizontalSnap)
        SnapUtils.nearestInRange(
            x,
            computeHorizontalSnapPoints(
                area,
                spriteRect
            ), snapRange, true
        )
      else
        x

  /**
   * Snap the vertical value proposal
   */
  fun snapVertical(y: Float, area: MultiRect, spriteRect: MultiRect): Float {
    var newValue = y
    if (hasVerticalSnap) {
      newValue = SnapUtils.snap(
          newValue, computeVerticalSnapPoints(
          area,
          spriteRect
      ), snapRange, true, snapFlags
      )
      verticalSnapped = snapFlags[0]
    }
    return newValue
  }

  /**
   * Return a new vertical position suggestion
   */
  fun previewVertical(y: Float, area: MultiRect, spriteRect: MultiRect) =
      if (hasVerticalSnap)
        SnapUtils.nearestInRange(
            y,
            computeVerticalSnapPoints(
                area,
                spriteRect
            ), snapRange, true
        )
      else
        y

  /**
   * Reset all internal state values
   */
  fun reset() {
    // Clearing the flags hides all guides on the next drawGuides.
    horizontalSnapped = false
    verticalSnapped = false
    rotationSnapped = false
    snapOffsetX = 0F
    snapOffsetY = 0F
  }
}
