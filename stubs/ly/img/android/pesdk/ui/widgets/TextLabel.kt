// Stands in for the IMG.LY PhotoEditor SDK's TextLabel (ly.img.android.pesdk.ui.widgets), which is not served:
// a small floating text above a view (the trim slider's time while dragging), placed relative to that view.
package ly.img.android.pesdk.ui.widgets

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class TextLabel private constructor(private val anchor: View, text: String) {
  private val textView = TextView(anchor.context).apply {
    this.text = text
    setTextColor(Color.WHITE)
    setBackgroundColor(0xCC000000.toInt())
    val padding = (4 * resources.displayMetrics.density).toInt()
    setPadding(padding * 2, padding, padding * 2, padding)
  }
  private val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
    isTouchable = false
  }
  private var x = 0f
  private var y = 0f

  var text: String
    get() = textView.text.toString()
    set(value) {
      textView.text = value
      update()
    }

  /** Centres the label horizontally on x and puts its bottom at y, both relative to the anchor view. */
  fun setPosition(x: Float, y: Float) {
    this.x = x
    this.y = y
    update()
  }

  fun dismiss() {
    popup.dismiss()
  }

  private fun update() {
    textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val location = IntArray(2)
    anchor.getLocationInWindow(location)
    val left = (location[0] + x - textView.measuredWidth / 2f).toInt()
    val top = (location[1] + y - textView.measuredHeight).toInt()
    if (popup.isShowing) {
      popup.update(left, top, -1, -1)
    } else if (anchor.windowToken != null) {
      popup.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top)
    }
  }

  companion object {
    @JvmStatic
    fun build(anchor: View, text: String): TextLabel = TextLabel(anchor, text)
  }
}
