package com.gallavio.folders.ui.model

import app.display.ScreenNavigator
import app.folder.FolderRepository
import app.localization.MessageResolver
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemSelectionCallback
import com.gallavio.sapi.SAPIException
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Helper class that handle removing a set of items from a folder.
 */
class RemoveFromFolderHandler(
    private val folderClient: FolderRepository,
    private val refreshScheduler: ItemSelectionCallback,
    private val localization: MessageResolver = Controller.getInstance().storage,
    private val displayManager: ScreenNavigator = Controller.getInstance().connectionProvider
) {

    /**
     * Create the error message based on the error code
     *
     * @param code the error code as a string
     */
    private fun getFailureNotificationDetailsMessage(code: String): String {
        // The ${ERROR_DETAIL} placeholder is replaced by the code. For example, "Failed:
        // ${ERROR_DETAIL}" with code "E1" gives "Failed: E1".
        val template = localization.getString("remove_from_folder_error")
        return StringUtil.replaceAllOccurrences(template, "\${ERROR_DETAIL}", code)
    }


    /**
     * Display a message to the user, using the provided screen navigator.
     *
     * @param message The message that we display
     */
    private fun showMessage(message: String) {
        displayManager.showMessage(message)
    }

    /**
     * Execute the business logic.
     *
     * @param itemIds the objects IDs on the server side, not the android device
     * @param parentFolderId the folder server's ID, not the android device
     */
    fun handleRemoveFromFolder(itemIds: List<Long>, parentFolderId: Long): Completable {
        // An empty itemIds completes at once without reaching the repository, yet still shows the
        // success message with a count of 0. Only a SAPIException shows a message on failure.
        // Other errors reach the subscriber with nothing displayed.
        return Observable.fromIterable(itemIds)
            .flatMapCompletable {
                folderClient
                    .removeFromFolder(listOf(it), parentFolderId)
                    .subscribeOn(Schedulers.io())
            }.doOnComplete {
                // The message is shown before the selection callback runs, the reverse of the
                // order used when adding to a folder.
                showMessage(
                    localization.getQuantityString(
                        "remove_from_folder_success_toast",
                        itemIds.size))
                refreshScheduler.onItemsRemoved(emptyList())
            }.doOnError { throwable ->
                when (throwable) {
                    is SAPIException -> showMessage(
                        getFailureNotificationDetailsMessage(throwable.code))
                }
            }
    }
}
