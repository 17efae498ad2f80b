package ly.img.android.pesdk.ui.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import java.util.regex.Pattern
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import textresources.TextLabels

/**
 * TextView that draws its text as a path, at ten times the text size on a canvas scaled down by ten.
 * Useful for buttons and titles.
 */
internal open class FontStyleTextView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

  /**
   * setLayerType is called here during construction, so it is final below; otherwise a subclass
   * override would run before that subclass's own fields were set.
   */
  init {
    includeFontPadding = false

    // Software layer below API level 28, hardware layer from API level 28 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    } else {
      setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
  }

  val drawBounds: MultiRect = MultiRect.obtain()
  val defaultText: String = resources.getText(TextLabels.UiSticker_MESSAGE_EMOJI_HINT).toString()
  val textRegex =
    "[^\\p{L}\\p{N}\\p{P}\\p{Z}]" // Pattern to remove all emojis and other drawable extras from a string

  val drawPaint = TextPaint().apply {
    style = Paint.Style.FILL
  }

  val drawPath = Path()
  var cachedText: CharSequence? = null
  var cachedResult: String = ""

  override fun draw(canvas: Canvas) {
    // The color is resolved per draw from the current drawable state, so pressed or disabled
    // colors take effect.
    drawPaint.color = textColors.getColorForState(drawableState, textColors.defaultColor)
    drawPaint.typeface = typeface
    // The path is built at 10 times the text size and the canvas is scaled down by a factor of 10
    drawPaint.textSize = textSize * 10

    // We use a regex to get rid of emojis and weird unicode characters
    val text = removeTextRegex(text).ifBlank { null } ?: defaultText
    drawPaint.getTextPath(text, 0, text.length, 0f, 0f, drawPath)
    drawPath.computeBounds(drawBounds, false)

    // The 10x text size and 0.1 scale cancel out. For example, textSize 14 builds a 140 px path
    // that is shown at 14 px.
    canvas.scale(.1f, .1f, width / 2f, height / 2f)
    canvas.translate(
      -drawBounds.left + (width - drawBounds.width) / 2f,
      -drawBounds.top + (height - drawBounds.height) / 2f
    )
    canvas.drawPath(drawPath, drawPaint)
  }

  fun removeTextRegex(text: CharSequence): String {
    // Only the last input is cached. Equal text skips compiling the pattern and rerunning the
    // replacement on each draw.
    if (text == cachedText) return cachedResult
    val newText = Pattern.compile(textRegex).matcher(text).replaceAll("")

    cachedText = text
    cachedResult = newText
    return newText
  }


  /** @suppress */
  final override fun setLayerType(layerType: Int, paint: Paint?) {
    super.setLayerType(layerType, paint)
  }
}
