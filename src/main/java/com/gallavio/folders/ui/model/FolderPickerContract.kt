/*
 * Launches the folder picker screen with a configuration and turns its result into the chosen
 * folder's server ID; companion getters supply the add and move configurations.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.gallavio.folders.FolderPath
import com.gallavio.folders.ui.FoldersPickerScreen
import com.gallavio.folders.ui.FoldersPickerScreen.FolderPickerConfiguration

class FolderPickerContract : ActivityResultContract<FolderPickerConfiguration, Long?>() {

    override fun createIntent(context: Context, input: FolderPickerConfiguration): Intent =
        Intent(context, FoldersPickerScreen::class.java).putExtra("EXTRA_CONFIGURATION", input)

    override fun parseResult(resultCode: Int, intent: Intent?): Long? {
        // Yields null when the intent is missing, the extra is not a FolderPath, or its guid is
        // null.
        val path = intent?.getSerializableExtra("RESULT_PATH") as? FolderPath
        val parentId = path?.guid()?.toLong()

        // A result code other than OK returns null even if a path was delivered.
        return if (resultCode == Activity.RESULT_OK) {
            parentId
        } else {
            null
        }
    }

    companion object {
        @JvmStatic
        val addConfiguration: FolderPickerConfiguration
            get() {
                return FolderPickerConfiguration(
                    titleKey = "folder_picker_title_add",
                    mainActionKey = "folder_picker_action_add")
            }

        @JvmStatic
        val moveConfiguration: FolderPickerConfiguration
            get() {
                return FolderPickerConfiguration(
                    titleKey = "folder_picker_title_move",
                    mainActionKey = "folder_picker_action_move")
            }
    }
}
