/*
 * Checks that a set of server item IDs can be added to a folder, runs the add call and turns
 * failures into localized user messages. getFilteredItems validates on the IO scheduler, delivers
 * on the main thread and shows a message on error. performSapiCall runs the repository call on the
 * IO scheduler and, on completion, fires a refresh callback before showing a success message. Text
 * comes from the MessageResolver and is shown through the ScreenNavigator, both taken from the
 * Controller singleton by default.
 */
package com.gallavio.folders.ui.model

import app.display.ScreenNavigator
import app.folder.FolderRepository
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemSelectionCallback
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Helper class that handles adding a set of items into a folder.
 */
class AddToFolderHandler(
    private val folderClient: FolderRepository,
    private val refreshScheduler: ItemSelectionCallback,
    private val localization: MessageResolver = Controller.getInstance().storage,
    private val displayManager: ScreenNavigator = Controller.getInstance().connectionProvider
) {

    /**
     * Display an error message to the user.
     */
    private fun displayErrorMessage(throwable: Throwable) {
        // The error is logged before the message is chosen, so every failure is recorded even when
        // the user sees only the generic text; only AddToFolderException carries its own message
        // key.
        AppLogger.errorWith(TAG_LOG) { "Error on addToFolder: $throwable" }

        when (throwable) {
            is AddToFolderException -> showMessage(throwable.messageKey)
            else -> showMessage("common_operation_failed_try_again_later")
        }
    }

    private fun showMessage(messageKey: String) {
        displayManager.showMessage(localization.getString(messageKey))
    }

    /**
     * Check if items are not available locally to the device
     * @param guids A list of server IDs of items to be checked
     * @return the original and unmodified item ids list if all of them are available locally or
     * fail on operation
     */
    private fun throwForXCloudItems(guids: List<Long>,
        refreshablePlugin: SyncSource): List<Long> {
        // Keeps the IDs whose item is not of OMH origin. For example, IDs [1, 2, 3] where only 2
        // is not of OMH origin give [2], which selects the single-item failure below.
        val xCloudItems = guids.filterNot { guid ->
            val item = MediaMetadataUtils.findItemById(guid, refreshablePlugin.table)
            MediaMetadataUtils.isOmhOrigin(item)
        }

        // One such item fails the whole batch; the input list is returned unchanged only when none
        // remain.
        when (xCloudItems.size) {
            0 -> return guids
            1 -> throw AddToFolderException("add_to_folder_failed_xcloud_single")
            else -> throw AddToFolderException("add_to_folder_failed_xcloud_multiple")
        }
    }

    fun getFilteredItems(itemIds: List<Long>, refreshablePlugin: SyncSource):  Single<List<Long>> {
        // The check runs on the IO scheduler because subscribeOn applies upstream, while observeOn
        // moves delivery and the error handler below onto the main thread.
        return Single.just(itemIds)
            .map { guids -> throwForXCloudItems(guids, refreshablePlugin) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { t -> displayErrorMessage(t) }
    }

    fun isConnectionAvailableOrDisplayMessage(): Boolean = displayManager.hasPendingActions()

    fun performSapiCall(itemIds: List<Long>, folderGuid: Long): Completable {
        return folderClient
            .addToFolder(itemIds, folderGuid)
            .subscribeOn(Schedulers.io())
            .doOnComplete { refreshScheduler.onItemsRemoved(emptyList()) }
            .doOnComplete {
                // Runs after the refresh callback, since doOnComplete actions fire in the order
                // they are chained; the quantity string is picked by the number of IDs passed in.
                showMessage(localization.getQuantityString(
                    "add_to_folders_operation_successfull",
                    itemIds.size))
            }
    }

    data class AddToFolderException(val messageKey: String) : RuntimeException()

    companion object {
        const val TAG_LOG = "AddToFolderHandler"
    }
}
