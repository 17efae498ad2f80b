// Stands in for the IMG.LY PhotoEditor SDK's ErrorDialog (ly.img.android.pesdk.ui.widgets), which is not served:
// an error message over the editor's root view with one button; the listener hears true when it is confirmed.
package ly.img.android.pesdk.ui.widgets

import android.app.Activity
import android.app.AlertDialog
import android.view.View

class ErrorDialog(private val activity: Activity) {
  private var listener: ((Boolean) -> Unit)? = null

  fun setListener(listener: (isOkay: Boolean) -> Unit): ErrorDialog {
    this.listener = listener
    return this
  }

  fun show(title: String?, message: String?, rootView: View) {
    AlertDialog.Builder(rootView.context ?: activity)
      .setTitle(title)
      .setMessage(message)
      .setCancelable(false)
      .setPositiveButton(android.R.string.ok) { _, _ -> listener?.invoke(true) }
      .show()
  }
}
