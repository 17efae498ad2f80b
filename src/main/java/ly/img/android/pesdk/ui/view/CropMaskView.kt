/*
 * Draws a filled circle centered in the view with a thin outline circle around it. Colors come
 * from optional color state lists read from theme attributes in init. They are resolved into
 * cached ints on every drawable-state change. onDraw then applies them to one lazily built Paint,
 * switched from a fill pass to a stroke pass.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.res.ResourcesCompat

import kotlin.math.max

import resources.CropViewStyleable

class CropMaskView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  private val density = getResources().getDisplayMetrics().density
  internal var strokeColorStateList: ColorStateList? = null
  internal var fillColorStateList: ColorStateList? = null
  /**
   * Both stay 0 until a state list supplies a color. A later state with no match keeps the
   * previous color.
   */
  private var fillColor: Int = 0
  private var strokeColor: Int = 0
  private val paint: Lazy<Paint> = lazy {
    Paint()
        .apply {
      isAntiAlias = true
      isFilterBitmap = true
    }
  }

  init {
      setWillNotDraw(false)

    val array = getContext().getTheme()
        .obtainStyledAttributes(attrs, CropViewStyleable.ATTRS, defStyleAttr, 0)
    val value = TypedValue()
    // When an attribute is missing, its state list stays null and the matching circle is drawn
    // with color 0.
    if (array.getValue(CropViewStyleable.STROKE_COLOR, value)) {
        strokeColorStateList = ResourcesCompat
          .getColorStateList(getResources(), value.resourceId, getContext().getTheme())
    }
    if (array.getValue(CropViewStyleable.FILL_COLOR, value)) {
        fillColorStateList = ResourcesCompat
          .getColorStateList(getResources(), value.resourceId, getContext().getTheme())
    }
    array.recycle()
      // Resolves the colors immediately so that the first onDraw has them.
      drawableStateChanged()
  }

  override fun drawableStateChanged() {
      super.drawableStateChanged()
    val run = getDrawableState()
    strokeColorStateList?.let {
        strokeColor = it.getColorForState(run, strokeColor)
    }
    fillColorStateList?.let {
        fillColor = it.getColorForState(run, fillColor)
    }
  }

  fun getPaint(): Paint {
    return paint.value
  }

  override fun onDraw(canvas: Canvas?) {
      super.onDraw(canvas)
    getPaint().color = fillColor
    getPaint().style = Paint.Style.FILL
    getPaint().strokeWidth = 0f

    // Equals 0.5 dp in pixels, for example 1 px at density 2. It is both the outline width and the
    // amount the fill radius is reduced.
    val halfStrokeWidth = 0.5f * density
    val centerX = width.toFloat() / 2f
    val centerY = height.toFloat() / 2f
    // Takes 65% of half the width after removing the largest of left, top and bottom padding. For
    // example, width 400 with paddings 10, 20 and 30 gives (200 − 30) × 0.65 = 110.5.
    val radius = (centerX - max(
      getPaddingLeft(),
      max(getPaddingTop(), getPaddingBottom())
    )) * 0.65f
    canvas?.run {
        drawCircle(
        centerX,
        centerY,
        radius - halfStrokeWidth,
        getPaint()
      )
    }

    getPaint().color = strokeColor
    getPaint().style = Paint.Style.STROKE
    getPaint().strokeWidth = halfStrokeWidth

    canvas?.run {
        // Paint centers the stroke on radius, so it covers radius ± halfStrokeWidth / 2.
        drawCircle(
        centerX,
        centerY,
        radius,
        getPaint()
      )
    }
  }

  companion object
}
