/*
 * Bridges screens that select items by local ID to AddToFolderHandler. Local IDs are resolved to
 * items and server IDs, and the selection is rejected when any item is not of OMH origin or not
 * fully uploaded. The server IDs then pass through AddToFolderHandler's own check. A separate call
 * runs the folder add while a progress dialog is shown, keeping the dialog handle in a field until
 * the call ends. Failures are shown through the ScreenNavigator with text from the
 * MessageResolver.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import app.dialog.DialogHelper
import app.dialog.PlatformLocator
import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The LegacyAddToFolderHandler is used by legacy screens to work with the AddToFolderHandler.
 *
 * It gets a selection of items (list of LUID), converts them to GUIDs and then calls SAPI,
 * showing a progress dialog while the call is running.
 */
class LegacyAddToFolderHandler(
    private val addToFolderHandler: AddToFolderHandler,
    val displayManager: ScreenNavigator,
    val localization: MessageResolver,
) {

    /**
     * Holds the dialog from the latest handleSapiCallWithProgress call; each call replaces it.
     */
    var progressHandler: DialogHelper.DialogHandle? = null

    /**
     * Display an error message to the user.
     */
    private fun displayAddException(throwable: Throwable) {
        // Only this class's own exception carries a key, so any other error, including one raised
        // by AddToFolderHandler, shows the generic message.
        if (throwable is LegacyAddException) {
            val errorMessage = localization.getString(throwable.errorKey)
            displayManager.showMessage(errorMessage)
        } else {
            val errorMessage = localization.getString("common_generic_error")
            displayManager.showMessage(errorMessage)
        }
    }

    /**
     * Check if items are for sure not available locally to the device or in a state where we can't
     * allow the add to works.
     */
    private fun throwForXCloudOrLocalOnlyItems(itemLuids: List<Long>, refreshablePlugin: SyncSource): List<Long> {
        val items = itemLuids.map { luid -> MediaMetadataUtils.findItemByKey(luid, refreshablePlugin.table) }
        // Items without a server ID are dropped, so the returned list can be shorter than the
        // input.
        val itemGuids = items.mapNotNull { MediaMetadataUtils.getGuid(it) }.map { it.toLong() }
        val xCloudGuids = itemGuids.filterNot { guid ->
            val item = MediaMetadataUtils.findItemById(guid, refreshablePlugin.table)
            MediaMetadataUtils.isOmhOrigin(item)
        }
        // Checked on the resolved items, not on the server IDs, so an item without a server ID can
        // still count as local-only.
        val localOnlyGuids = items.filterNot { MediaMetadataUtils.isUploadComplete(it) }
        // Singular or plural is chosen from the whole selection, not from the failing part. Three
        // IDs with one not uploaded and none of other origin give the offline multiple key.
        val multipleItemsSelected = itemLuids.size > 1

        when {
            xCloudGuids.isEmpty() && localOnlyGuids.isEmpty() -> return itemGuids
            xCloudGuids.isEmpty() && localOnlyGuids.isNotEmpty() -> {
                if (multipleItemsSelected) {
                    throw LegacyAddException(errorKey = "add_to_folder_failed_offline_multiple")
                } else {
                    throw LegacyAddException(errorKey = "add_to_folder_failed_offline_single")
                }
            }
            xCloudGuids.isNotEmpty() && localOnlyGuids.isEmpty() -> {
                if (multipleItemsSelected) {
                    throw LegacyAddException(errorKey = "add_to_folder_failed_xcloud_multiple")
                } else {
                    throw LegacyAddException(errorKey = "add_to_folder_failed_xcloud_single")
                }
            }
            else -> throw LegacyAddException(errorKey = "add_to_folder_failed_subset")
        }
    }

    fun handleLuidAddToFolder(itemLuids: List<Long>, refreshablePlugin: SyncSource): Single<List<Long>> {
        return Single.just(itemLuids)
            .subscribeOn(Schedulers.io())
            .map { luids ->  throwForXCloudOrLocalOnlyItems(luids, refreshablePlugin) }
            .flatMap { itemGuids -> addToFolderHandler.getFilteredItems(itemGuids, refreshablePlugin)
            }
            .doOnError { displayable -> displayAddException(displayable) }
    }

    fun handleSapiCallWithProgress(activity: Activity, itemGuids: List<Long>, folderGuid: Long): Completable {
        val dialogOptions = DialogHelper.DialogOptions().apply {
            timeoutMillis = 500
            message = localization.getString("add_to_folders_loading_message")
        }

        // The dialog is created when this method runs, before the returned Completable is
        // subscribed.
        progressHandler = PlatformLocator.getDialogs().createDialog(activity, dialogOptions)
        // doFinally dismisses the dialog on completion, error or disposal.
        return addToFolderHandler.performSapiCall(itemGuids, folderGuid)
            .doFinally {
                progressHandler?.dismiss()
            }
    }

    private class LegacyAddException(val errorKey: String): RuntimeException()
}
