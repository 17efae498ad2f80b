// Stands in for the IMG.LY PhotoEditor SDK's ConfirmDialog (ly.img.android.pesdk.ui.widgets), which is not served:
// a yes/no question over the editor's root view; the listener hears true for the positive answer.
package ly.img.android.pesdk.ui.widgets

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import java.util.WeakHashMap

class ConfirmDialog(private val activity: Activity) {
  private var listener: ((Boolean) -> Unit)? = null

  fun setListener(listener: (isOkay: Boolean) -> Unit): ConfirmDialog {
    this.listener = listener
    return this
  }

  fun show(
    rootView: View,
    title: String? = null,
    message: String? = null,
    positive: String? = null,
    negative: String? = null
  ) {
    val dialog = AlertDialog.Builder(activity)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(positive ?: activity.getString(android.R.string.ok)) { _, _ -> listener?.invoke(true) }
      .setNegativeButton(negative ?: activity.getString(android.R.string.cancel)) { _, _ -> listener?.invoke(false) }
      .setOnCancelListener { listener?.invoke(false) }
      .create()
    dialog.setOnDismissListener { shown.remove(rootView) }
    shown[rootView] = dialog
    dialog.show()
  }

  companion object {
    private val shown = WeakHashMap<View, AlertDialog>()

    /** True while a confirm dialog shown over this root view is open. */
    @JvmStatic
    fun isDialogShown(rootView: View): Boolean = shown[rootView]?.isShowing == true
  }
}
