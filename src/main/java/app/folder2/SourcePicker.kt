/*
 * Asks the user which kind of source to add items from and turns that choice into a Bundle for
 * AndroidPickItemsFromSource. askSourceChoice shows a three-entry list dialog and completes a
 * SingleSubject with a number for the chosen entry. displaySourceSelection then passes that number
 * to getSourceById and builds the bundle from the source it returns. The Single emits only after
 * the dialog callback runs, so if no entry is chosen it never succeeds.
 */
package app.folder2

import android.app.Activity
import android.os.Bundle
import app.dialog.DialogHelper
import app.display.BaseScreen
import app.localization.MessageResolver
import app.plugins.SourceManager
import app.plugins.SyncSource
import com.gallavio.android.activities.AndroidPickItemsFromSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.SingleSubject

class SourcePicker(
    private val dialogManager: DialogHelper,
    private val localization: MessageResolver,
    val refreshablePluginManager: SourceManager
) {

    fun displaySourceSelection(activity: Activity): Single<Bundle> =
        askSourceChoice(activity)
            .map { id -> refreshablePluginManager.getSourceById(id) }
            .map { createPickerBundle(it) }

    private fun askSourceChoice(activity: Activity): Single<Int> {
        val popupTitle = localization.getString("add_items_to_folder_source_picker")
        val galleryLabel = localization.getStringForSuffix("type", "gallery")
        val filesLabel = localization.getStringForSuffix("type", "files")
        val musicLabel = localization.getStringForSuffix("type", "music")

        // Bridges the callback-based dialog into Rx. The subject is returned at once and is
        // completed later by the click handler.
        val result = SingleSubject.create<Int>()

        // Throws ClassCastException unless the activity also implements BaseScreen.
        dialogManager.showListDialog(
            activity as BaseScreen,
            popupTitle,
            arrayOf<CharSequence>(galleryLabel, filesLabel, musicLabel)
        ) { index ->
            // 0 = gallery, 1 = files, anything else = music
            val itemType: Int = when (index) {
                0 -> 2048
                1 -> 256
                else -> 512
            }
            result.onSuccess(itemType)
        }

        return result
    }

    private fun createPickerBundle(refreshablePlugin: SyncSource): Bundle {
        // Allows picking several items, also returns guids, and admits only OMH items; the done
        // action shows the localized "common_add" text.
        val config = AndroidPickItemsFromSource.Config().apply {
            this.isSingleItem = false
            this.returnAlsoGuids = true
            this.doneActionMessage = localization.getString("common_add")
            this.allowOnlyOMHItems = true
        }

        return Bundle().apply {
            putSerializable("AndroidPickItemsFromSourcerequestConfiguration", config)
            // The receiving screen reads the source's id from this key.
            putInt("AndroidPickItemsFromSource_refreshableId", refreshablePlugin.id)
        }
    }
}
