/*
 * Shows a text-input dialog for naming a new folder and passes the trimmed name to handler.
 * Nothing is shown when hasConnection returns false. A blank or whitespace-only name shows a
 * message through connectionProvider instead of calling handler, so handler only ever receives
 * non-empty text.
 */
package app.folder2

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.dialog.PlatformLocator
import com.gallavio.client.controller.Controller

class FolderCreateDialog {

    fun showCreateFolderDialog(activity: FragmentActivity, handler: (String) -> Unit) {
        if (!hasConnection(activity)) return

        val localization = Controller.getInstance().storage
        val dialogs = PlatformLocator.getDialogs()

        dialogs.showCheckboxActivityDialog(
            activity,
            localization.getString("create_folder_dialog_title"),
            null,
            false,
            localization.getString("create_folder_dialog_ok"),
            { name ->
                val trimmedName = name.trim()

                if (trimmedName.isEmpty()) {
                    val storage = Controller.getInstance().connectionProvider
                    storage.showMessage(
                        Controller.getInstance().storage.getString("create_folder_dialog_empty_name")
                    )
                } else {
                    handler(trimmedName)
                }
            },
            localization.getString("create_folder_dialog_cancel"),
            null
        )
    }

    /**
     * Returns whatever connectionProvider.isValidUrl gives for the localized "no_connection_toast"
     * string.
     */
    private fun hasConnection(activity: Activity): Boolean {
        return Controller.getInstance().connectionProvider.isValidUrl(
            Controller.getInstance().storage.getString("no_connection_toast")
        )
    }
}
