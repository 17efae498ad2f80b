/*
 * Passes preview reset, activation and deactivation straight to showState, and reports the view's
 * screen position and new size to showState whenever its size changes.
 */
package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

class EditorPreview(context: Context, attrs: AttributeSet?) : GlGround(context, attrs) {

  fun resetPreview() {
    showState.resetPreview()
  }

  fun activatePreview() {
    showState.activatePreview()
  }

  fun deactivatePreview() {
    showState.deactivatePreview()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    val location = intArrayOf(0, 0)
    // getLocationOnScreen fills the two-element array with the view's screen x and y, used as the
    // origin of the bounds.
    getLocationOnScreen(location)
    showState.setViewBounds(location[0], location[1], w, h)
    showState.updateView()
  }
}
