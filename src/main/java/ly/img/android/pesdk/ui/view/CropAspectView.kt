/*
 * Draws a rectangle shaped by aspect and fitted by MultiRect.createFitted into the padded area. It
 * paints a filled pass first and a thin outline pass on top. Colors come from optional color state
 * lists read from theme attributes at construction. Each drawable-state change turns them into
 * cached ints, so onDraw only reads those ints. A single lazily created Paint is reconfigured for
 * each pass.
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

import kotlin.math.floor

import ly.img.android.pesdk.backend.model.chunk.MultiRect

import resources.CropViewStyleable

class CropAspectView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  private val density = getResources().getDisplayMetrics().density
  internal var strokeColorStateList: ColorStateList? = null
  internal var fillColorStateList: ColorStateList? = null
  /**
   * Both start at 0. A state with no match in its list keeps the previous color, because that
   * value is passed as the default.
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

  /**
   * Passed unchanged to createFitted against 1.0. The setter invalidates the view, so every change
   * is redrawn.
   */
  var aspect: Float = 0f
      set(value) {
        field = value
        invalidate()
      }

  init {
      setWillNotDraw(false)

    val array = getContext().getTheme()
        .obtainStyledAttributes(attrs, CropViewStyleable.ATTRS, defStyleAttr, 0)
    val value = TypedValue()
    // getValue returns false when the attribute is absent. The state list then stays null and its
    // color stays 0.
    if (array.getValue(CropViewStyleable.STROKE_COLOR, value)) {
        strokeColorStateList = ResourcesCompat
          .getColorStateList(getResources(), value.resourceId, getContext().getTheme())
    }
    if (array.getValue(CropViewStyleable.FILL_COLOR, value)) {
        fillColorStateList = ResourcesCompat
          .getColorStateList(getResources(), value.resourceId, getContext().getTheme())
    }
    array.recycle()
      // Resolves both state lists into strokeColor and fillColor now, so they are set before the
      // first draw.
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

    // Equals 0.5 dp in pixels, for example 1 px at density 2. It serves as the outline width and
    // also shrinks the fill.
    val halfStrokeWidth = 0.5f * density
    // The fill is fitted into the padded area reduced by halfStrokeWidth. It is then offset by the
    // padding plus half that width, floored. For example, padding 8 at density 2 gives floor(8 +
    // 0.5) = 8.
    val fittedRect = MultiRect.createFitted(
      aspect.toDouble(),
      1.0,
      width - getPaddingLeft() - getPaddingRight() - halfStrokeWidth.toDouble(),
      height - getPaddingTop() - getPaddingBottom() - halfStrokeWidth.toDouble()
    ).apply {
      offset(
        floor(getPaddingLeft() + halfStrokeWidth.toDouble() / 2.0).toFloat(),
        floor(getPaddingTop() + halfStrokeWidth.toDouble() / 2.0).toFloat()
      )
    }
    canvas?.run {
        drawRect(fittedRect, getPaint())
    }
    // Each rect from createFitted is recycled after its draw call, even when canvas is null.
    fittedRect.recycle()

    getPaint().color = strokeColor
    getPaint().style = Paint.Style.STROKE
    getPaint().strokeWidth = halfStrokeWidth

    // The outline uses the full padded area with an exact padding offset. Paint centers the stroke
    // on these edges.
    val fittedRectBorder = MultiRect.createFitted(
      aspect.toDouble(),
      1.0,
      (width - getPaddingLeft() - getPaddingRight()).toDouble(),
      (height - getPaddingTop() - getPaddingBottom()).toDouble()
    ).apply {
      offset(getPaddingLeft().toFloat(), getPaddingTop().toFloat())
    }
    canvas?.run {
        drawRect(fittedRectBorder, getPaint())
    }
    fittedRectBorder.recycle()
  }

  companion object
}
