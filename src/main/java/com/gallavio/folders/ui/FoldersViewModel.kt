/*
 * Drives a folder browser screen as an MVI pipeline. intentToActions turns each FoldersViewAction
 * plus the current FoldersViewState into zero or more Actions. executeAction runs each Action
 * against FoldersViewRepository and emits Results, reduce folds each Result into a new state copy,
 * and toEffect turns a few Results into one-off UiMessages. Most repository operations emit
 * Result.Loading first and then reload the affected folder's entries, handing them to effect
 * mappers that build the follow-up Results. The state holds the current path, the listed entries,
 * loading and connectivity flags, and three selection sets (folders, files and audio files) whose
 * combined size is capped by maxSelectableItemsCount.
 */
package com.gallavio.folders.ui

import com.gallavio.analytics.constants.Event
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewAction
import com.gallavio.folders.MoveFiles
import com.gallavio.folders.ConnectionChanged
import com.gallavio.folders.SetFolderPath
import com.gallavio.folders.SelectPathEntry
import com.gallavio.folders.DeleteFiles
import com.gallavio.folders.FileClicked
import com.gallavio.folders.FolderClicked
import com.gallavio.folders.DeselectAll
import com.gallavio.folders.FileSelectionChanged
import com.gallavio.folders.FolderSelectionChanged
import com.gallavio.folders.FileOpenRequested
import com.gallavio.folders.FolderOpenRequested
import com.gallavio.folders.FolderMenuOpened
import com.gallavio.folders.RefreshRequested
import com.gallavio.folders.SelectFile
import com.gallavio.folders.SelectFolder
import com.gallavio.folders.OpenFolder
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.ClearSelection
import com.gallavio.folders.SyncFiles
import com.gallavio.folders.GoBack
import com.gallavio.folders.GoHome
import com.gallavio.folders.Close
import com.gallavio.folders.Refresh
import com.gallavio.folders.AllFolders
import com.gallavio.folders.NamedFolder
import com.gallavio.folders.CreateFolder
import com.gallavio.folders.SelectAll
import com.gallavio.folders.FileGuidsAction
import com.gallavio.folders.EnterSearch
import com.gallavio.sapi.SAPIException
import com.gallavio.util.RxLogs
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import analytics.AnalyticsManager
import tracking.AnalyticsParams
import analytics.Analytics2
import app.viewmodel.MviViewModel

/**
 * maxSelectableItemsCount caps the number of selected folders plus files; it is checked in
 * intentToActions for single selections, used by reduce to trim SelectAllResult, and sent with
 * TooMuchItemsSelected. analytics is read only when a Result.Analytics is reduced.
 */
internal class FoldersViewModel(
    private val repository: FoldersViewRepository,
    private val maxSelectableItemsCount: Int,
    private val analytics: Analytics2 = AnalyticsManager.monitor.getAnalytics()
) : MviViewModel<FoldersViewAction, FoldersViewState, FoldersViewModel.Action, FoldersViewModel.Result, FoldersViewModel.UiMessage>() {

    private companion object
    
    /**
     * Commands derived from intents; each one is handled by exactly one branch of executeAction.
     * Several share simple names with intent types imported from the folders package, so they are
     * always referred to as Action.X.
     */
    internal sealed class Action {

        class ShowFolder(val folderPath: FolderPath) : Action()

        class LoadFolderItems(val folderPath: FolderPath) : Action()

        class CreateFolder(val fromPath: FolderPath, val folderName: String) : Action()

        /**
         * guid is parsed with toLong when executed, so it must be a numeric string; fromPath is
         * the path whose entries the response handler can reload.
         */
        class RenameFolder(val guid: String, val fromPath: FolderPath, val folderName: String) : Action()

        class DeleteFolder(val guid: String, val fromPath: FolderPath) : Action()

        /**
         * Both the file guids and folderGuid are parsed to Long in executeAction; folderGuid is
         * also the folder whose entries are reloaded afterwards.
         */
        class RemoveFilesFromFolder(val fileGuids: Set<String>, val folderGuid: String) : Action()

        class MoveFilesToFolder(val fileGuids: Set<String>, val toFolderPath: FolderPath) : Action()

        /**
         * itemsTag is not read by executeAction itself; it reaches AddItemsEffects only as part of
         * the whole action.
         */
        class AddFilesToFolder(
            val fileGuids: Set<String>,
            val toFolderPath: FolderPath,
            val itemsTag: String
        ) : Action()

        /**
         * fileGuid, fileName and mediaType go to repository.saveMetadata; folderGuid only selects
         * the folder reloaded afterwards.
         */
        class SaveFileToFolder(val fileGuid: String, val fileName: String, val mediaType: String, val folderGuid: String) : Action()

        class RemoveFileFromFolder(val fileGuid: String, val folderGuid: String) : Action()

        class DeleteFiles(val fileGuids: Set<String>, val folderGuid: String) : Action()

        /**
         * bwsForced is passed unchanged to repository.downloadFiles.
         */
        class DownloadFiles(val fileGuids: Set<String>, val bwsForced: Boolean) : Action()

        class NetworkStatusChanged(val isConnected: Boolean) : Action()

        /**
         * mediaType matters in reduce: the value "audio" also adds the guid to, or removes it
         * from, selectedTrackSubsetGuids.
         */
        class SetFileSelected(val fileGuid: String, val mediaType: String, val selected: Boolean) : Action()

        class SetFolderSelected(val folderGuid: String, val selected: Boolean) : Action()

        /**
         * Clears all three selection sets.
         */
        object DismissAllSelections : Action()

        /**
         * Selects entries up to maxSelectableItemsCount in reduce, folders first.
         */
        object SelectAll : Action()

        /**
         * Becomes a TooMuchItems result and so a TooMuchItemsSelected message.
         */
        object MaxSelectionReached : Action()

        object EnterMultiselect : Action()

        /**
         * fileGuids and folderGuids come from the current selection; folderGuid is the folder
         * reloaded after both deletions.
         */
        class DeleteSelected(val fileGuids: Set<String>, val folderGuids: Set<String>, val folderGuid: String) : Action()

        class ShareLink(val folderGuid: String): Action()

        /**
         * fromPath is reloaded after the share link is fetched, and the link is handed to
         * ShareItemsEffects.
         */
        class CreateShareLink(val fromPath: FolderPath, val folderGuid: String): Action()

        class DeleteLink(val fromPath: FolderPath, val folderGuid: String): Action()

        class UnshareFolder(val fromPath: FolderPath, val folderGuid: String): Action()
    }

    /**
     * Outcomes of executed actions; reduce maps every Result to a state, and toEffect maps four of
     * them to UiMessages.
     */
    internal sealed class Result {

        /**
         * Replaces both currentPath and entries, and clears every selection.
         */
        class FolderLoaded(val path: FolderPath, val entries: List<FoldersViewRepository.Entry>) : Result()

        /**
         * Replaces entries but keeps currentPath; selections are cleared too.
         */
        class EntriesLoaded(val entries: List<FoldersViewRepository.Entry>) : Result()

        object Loading : Result()

        class ErrorResult(val errorCode: String, val throwable: Throwable) : Result()

        object SelectAllResult : Result()

        object EnterMultiselectResult : Result()

        class NetworkStatus(val isConnected: Boolean) : Result()

        class FolderSelectionChanged(val folderGuid: String, val selected: Boolean) : Result()

        class FileSelectionChanged(val fileGuid: String, val mediaType: String, val selected: Boolean) : Result()

        object DismissAllSelectionsResult : Result()

        /**
         * messageKey, such as "common_downloading", becomes the text of UiMessage.Success; reduce
         * also clears isLoading.
         */
        class Message(val messageKey: String) : Result()

        /**
         * Produces no UiMessage; reduce reports the event to analytics and leaves the state
         * unchanged.
         */
        data class Analytics(val event: Event, val extras: AnalyticsParams? = null) : Result()

        /**
         * Carries the message key; toEffect adds maxSelectableItemsCount to the resulting
         * UiMessage.
         */
        class TooMuchItems(val messageKey: String) : Result()

        class LinkReady(val link: String): Result()
    }

    /**
     * One time message for UI.
     */
    internal sealed class UiMessage {

        /**
         * message holds the key from Result.Message.
         */
        data class Success(val message: String) : UiMessage()

        /**
         * message is the errorCode of the ErrorResult, not a human-readable text.
         */
        data class Error(val message: String, val throwable: Throwable) : UiMessage()

        /**
         * maxCount is always maxSelectableItemsCount.
         */
        data class TooMuchItemsSelected(val message: String, val maxCount: Int) : UiMessage()

        data class DisplayLink(val shareLink: String) : UiMessage()
    }

    /**
     * Maps one intent to a stream of Actions using only the given state snapshot. Branches that
     * need the current folder use ?.let with an empty Observable fallback, so when
     * currentFolderGuid is null the intent produces no action at all. Unqualified type names in
     * this when are the imported intents, not the nested Action classes.
     */
    override fun intentToActions(intent: FoldersViewAction, currentViewState: FoldersViewState): Observable<Action> {
        // Read once so every ?.let branch below sees the same value.
        val currentFolderGuid = currentViewState.currentFolderGuid
        return when (intent) {
            is RefreshRequested -> loadRootFolder()
            is FolderMenuOpened -> loadFolder(intent.folderGuid)
            is SelectPathEntry -> Observable.just(
                Action.ShowFolder(
                    currentViewState.currentPath.pathToChildFolder(
                        intent.folder
                    )
                )
            )
            is AllFolders -> Observable.just(
                Action.ShowFolder(
                    currentViewState.currentPath.pathToParent()
                )
            )
            is SetFolderPath -> Observable.just(Action.ShowFolder(intent.folderPath))
            is FolderClicked -> Observable.just(
                Action.RenameFolder(
                    intent.folderGuid,
                    currentViewState.currentPath,
                    intent.folderName
                )
            )
            is ConnectionChanged -> {
                // The root is reloaded only when no path is open yet, no load is running and the
                // device is now connected; startWithItem makes NetworkStatusChanged come before
                // the root-loading actions.
                if (currentViewState.currentPath.isEmpty() && !currentViewState.isLoading && intent.isConnected) {
                    loadRootFolder().startWithItem(Action.NetworkStatusChanged(intent.isConnected))
                } else {
                    Observable.just(Action.NetworkStatusChanged(intent.isConnected))
                }
            }
            is CreateFolder -> currentFolderGuid?.let {
                // The CreateFolder intent yields a RenameFolder of the current folder with the
                // entered name.
                Observable.just(
                    Action.RenameFolder(
                        it,
                        currentViewState.currentPath,
                        intent.folderName
                    )
                )
            } ?: Observable.empty()
            is NamedFolder -> Observable.just(
                Action.CreateFolder(
                    currentViewState.currentPath,
                    intent.folderName
                )
            )
            is GoBack -> currentFolderGuid?.let {
                // GoBack yields a DeleteFolder of the current folder, with the current path passed
                // along for the reload.
                Observable.just(
                    Action.DeleteFolder(
                        it,
                        currentViewState.currentPath
                    )
                )
            } ?: Observable.empty()
            is SelectFolder -> Observable.just(
                Action.DeleteFolder(
                    intent.folderGuid,
                    currentViewState.currentPath
                )
            )
            is DeleteFiles -> currentFolderGuid?.let {
                // The files are removed from the current folder, whatever folder the intent came
                // from.
                Observable.just(
                    Action.RemoveFilesFromFolder(
                        fileGuids = intent.fileGuids,
                        folderGuid = it
                    )
                )
            } ?: Observable.empty()
            is MoveFiles -> Observable.just(
                Action.MoveFilesToFolder(
                    toFolderPath = intent.toFolderPath,
                    fileGuids = intent.fileGuids
                )
            )
            is FileGuidsAction -> Observable.just(
                Action.AddFilesToFolder(
                    toFolderPath = currentViewState.currentPath,
                    fileGuids = intent.fileGuids,
                    itemsTag = intent.itemsTag
                )
            )
            is SelectFile -> currentFolderGuid?.let {
                // Becomes a RemoveFileFromFolder, which deletes the single file; the current
                // folder guid is used only for the reload afterwards.
                Observable.just(
                    Action.RemoveFileFromFolder(
                        fileGuid = intent.fileGuid,
                        folderGuid = it
                    )
                )
            } ?: Observable.empty()
            is FileClicked -> currentFolderGuid?.let {
                // Metadata is saved for the file, and the current folder is reloaded afterwards.
                Observable.just(
                    Action.SaveFileToFolder(
                        fileGuid = intent.fileGuid,
                        folderGuid = it,
                        fileName = intent.fileName,
                        mediaType = intent.mediaType
                    )
                )
            } ?: Observable.empty()
            is SyncFiles -> Observable.just(Action.DownloadFiles(intent.filesGuid, intent.bwsForced))
            is GoHome -> currentFolderGuid?.let {
                // Deletes the whole current selection, files and folders, and then reloads the
                // current folder.
                Observable.just(Action.DeleteSelected(currentViewState.selectedFilesGuids, currentViewState.selectedFolderGuids, it))
            } ?: Observable.empty()
            is Close -> Observable.just(Action.EnterMultiselect)
            is EnterSearch -> currentFolderGuid?.let {
                // Fetches a share link for the current folder and reloads the current path.
                Observable.just(Action.CreateShareLink(currentViewState.currentPath, it))
            } ?: Observable.empty()
            is DeselectAll -> when {
                // Always selects, and also warns when the list is larger than the cap: with a cap
                // of 100 and 120 entries, SelectAll picks 100 items in reduce and
                // MaxSelectionReached then shows the limit message.
                currentViewState.entries.size > maxSelectableItemsCount -> fromVarargs(
                    Action.SelectAll,
                    Action.MaxSelectionReached
                )
                else -> fromVarargs(Action.SelectAll)
            }
            is SelectAll ->
                if (!currentViewState.isMultiselect && !currentViewState.currentPath.isEmpty())
                    // Only outside multiselect and with a path open; the current path's items are
                    // reloaded through LoadFolderItems, which emits no Loading result.
                    Observable.just(
                        Action.LoadFolderItems(currentViewState.currentPath)
                    ) else Observable.empty()
            is ClearSelection -> Observable.just(Action.DismissAllSelections)
            is FileSelectionChanged -> if (intent.selected) {
                // Folders and files count together against one cap.
                val selectedTotalItemsCount = currentViewState.selectedFolderGuids.size + currentViewState.selectedFilesGuids.size
                // Using >= refuses the item that would go past the cap: with a cap of 3 and 2
                // folders plus 1 file selected, 3 >= 3 emits MaxSelectionReached and nothing is
                // selected.
                if (selectedTotalItemsCount >= maxSelectableItemsCount) {
                    Observable.just(Action.MaxSelectionReached)
                } else {
                    Observable.just(
                        Action.SetFileSelected(
                            intent.fileGuid,
                            intent.mediaType,
                            true
                        )
                    )
                }
            } else {
                // Deselecting is never checked against the cap.
                Observable.just(Action.SetFileSelected(intent.fileGuid, intent.mediaType, false))
            }
            is FolderSelectionChanged -> if (intent.selected) {
                val selectedTotalItemsCount = currentViewState.selectedFolderGuids.size + currentViewState.selectedFilesGuids.size
                if (selectedTotalItemsCount >= maxSelectableItemsCount) {
                    Observable.just(Action.MaxSelectionReached)
                } else {
                    Observable.just(Action.SetFolderSelected(intent.folderGuid, true))
                }
            } else {
                Observable.just(Action.SetFolderSelected(intent.folderGuid, false))
            }
            is FileOpenRequested -> {
                // Works as a toggle: a file already selected is deselected with no cap check;
                // otherwise it goes through the same cap check as FileSelectionChanged.
                if (currentViewState.selectedFilesGuids.contains(intent.fileGuid)) {
                    Observable.just(Action.SetFileSelected(intent.fileGuid, intent.mediaType, false))
                } else {
                    val selectedTotalItemsCount = currentViewState.selectedFolderGuids.size + currentViewState.selectedFilesGuids.size
                    if (selectedTotalItemsCount >= maxSelectableItemsCount) {
                        Observable.just(Action.MaxSelectionReached)
                    } else {
                        Observable.just(
                            Action.SetFileSelected(
                                intent.fileGuid,
                                intent.mediaType,
                                true
                            )
                        )
                    }
                }

            }
            is FolderOpenRequested -> {
                // Same toggle rule as FileOpenRequested, applied to the folder selection set.
                if (currentViewState.selectedFolderGuids.contains(intent.folderGuid)) {
                    Observable.just(Action.SetFolderSelected(intent.folderGuid, false))
                } else {
                    val selectedTotalItemsCount = currentViewState.selectedFolderGuids.size + currentViewState.selectedFilesGuids.size
                    if (selectedTotalItemsCount >= maxSelectableItemsCount) {
                        Observable.just(Action.MaxSelectionReached)
                    } else {
                        Observable.just(Action.SetFolderSelected(intent.folderGuid, true))
                    }
                }
            }
            is FolderSelected -> {
                // Shares the folder named by the intent, not the current one.
                Observable.just(Action.ShareLink(intent.folderGuid))
            }
            is OpenFolder -> {
                // Deletes the link of the folder named by the intent and reloads the current path.
                Observable.just(Action.DeleteLink(currentViewState.currentPath, intent.folderGuid))
            }
            is Refresh -> currentFolderGuid?.let {
                // Removes the link of the current folder and reloads the current path.
                Observable.just(Action.UnshareFolder(currentViewState.currentPath, it))
            } ?: Observable.empty()
        }
    }

    /**
     * Fetches one folder by id and maps it through FolderPathMapper. The Maybe-to-Observable
     * conversion yields at most one Action. Unlike loadRootFolder, errors are not caught here and
     * reach the caller's stream.
     */
    private fun loadFolder(folderId: String): Observable<Action> {

        return repository.getFolder(folderId)
            .toMaybe()
            .toObservable()
            .map(FolderPathMapper)
    }

    /**
     * Loads the root folder and maps it through RecursiveFolderPathMapper. A failure is logged and
     * then swallowed by onErrorComplete, so the stream ends with no Action instead of an error.
     * doOnError has to stay before onErrorComplete, because after it the error no longer reaches
     * the logger.
     */
    private fun loadRootFolder(): Observable<Action> {
        return repository.getRootFolder()
            .toMaybe()
            .doOnError(RxLogs.logError("FoldersViewModel", "Error while getting root folder."))
            .onErrorComplete()
            .toObservable()
            .map(RecursiveFolderPathMapper)
    }

    /**
     * Entries come from the folder identified by the path's guid(); a path without a guid gives an
     * empty stream.
     */
    internal fun loadEntriesForPath(folderPath: FolderPath): Observable<List<FoldersViewRepository.Entry>> {
        return loadEntriesForGuid(folderPath.guid())
    }

    /**
     * A null guid returns an empty Observable, so any map or flatMap chained on it emits no
     * further Results. Otherwise the folder contents are fetched and converted by a new
     * EntriesExtractor into at most one entry list.
     */
    private fun loadEntriesForGuid(guid: String?): Observable<List<FoldersViewRepository.Entry>> {
        return if (guid != null) {
            repository
                .getFolderContents(guid)
                .map(EntriesExtractor())
                .toObservable()
        } else {
            Observable.empty()
        }
    }

    /**
     * Runs one Action and returns its Results. Most repository branches prepend Result.Loading
     * with startWithItem, so reduce sets isLoading before the call finishes. They chain the reload
     * with andThen or flatMap, so it starts only after the write succeeds. No branch here catches
     * errors; createErrorResult below builds the ErrorResult for a Throwable.
     */
    override fun executeAction(action: Action): Observable<Result> {
        return when (action) {
            is Action.CreateFolder -> {
                // Without a parent guid nothing is emitted, not even Loading, because
                // startWithItem sits inside the let. toLong runs while the chain is built, so a
                // non-numeric guid throws from executeAction itself rather than as a stream error.
                action.fromPath.guid()?.let { parentGuid ->
                    repository
                        .createFolder(action.folderName, parentGuid.toLong())
                        .flatMapObservable {
                            // The parent is reloaded only after createFolder succeeds, and
                            // CreateFolderEffects turns the new entries into Results.
                            loadEntriesForGuid(parentGuid)
                                .flatMap(CreateFolderEffects)
                        }
                        .startWithItem(Result.Loading)
                } ?: Observable.empty()
            }

            is Action.DeleteFolder -> {
                // toLong is evaluated eagerly, so a bad guid throws before Loading is emitted; the
                // handler receives both the action and this view model for its follow-up work.
                repository
                    .deleteFolder(action.guid.toLong())
                    .flatMapObservable(DeleteFolderResponseHandler(action, this))
                    .startWithItem(Result.Loading)
            }
            is Action.RenameFolder -> {
                // Same eager toLong rule as DeleteFolder; RenameFolderResponseHandler also gets
                // the action and this view model.
                repository
                    .renameFolder(action.guid.toLong(), action.folderName)
                    .flatMapObservable(RenameFolderResponseHandler(action, this))
                    .startWithItem(Result.Loading)
            }
            is Action.ShowFolder -> {
                // Emits Loading, then one Result per loaded entry list, built by
                // ItemsChangedEffect from the action.
                loadEntriesForPath(action.folderPath)
                    .map(ItemsChangedEffect(action))
                    .startWithItem(Result.Loading)
            }

            is Action.LoadFolderItems -> {
                // Unlike ShowFolder, no Loading is emitted, so isLoading is not raised for this
                // reload.
                loadEntriesForPath(action.folderPath)
                    .map(WorkspaceItemsChangedEffect(action))
            }

            is Action.RemoveFilesFromFolder -> {
                // Picks the message key variant by count: 0, 1 or 2 files give suffix "0", "1" or
                // "2"; any larger count, for example 5, gives "n".
                val fileCount = action.fileGuids.size
                val fileNumberSuffix = if (fileCount <= 2) fileCount.toString() else "n"
                val successMsg =
                    "item_remove_from_folder_success_message__$fileNumberSuffix"
                // andThen subscribes to the reload only after removeFromFolder completes; if the
                // removal fails, no reload or message follows.
                repository
                    .removeFromFolder(
                        action.fileGuids.map { it.toLong() },
                        action.folderGuid.toLong()
                    )
                    .andThen(
                        loadEntriesForGuid(action.folderGuid)
                            .flatMap(MessageEffects(successMsg))
                    )
                    .startWithItem(Result.Loading)
            }

            is Action.MoveFilesToFolder -> {
                // A path with no guid gives an empty stream; the target guid must parse as a Long.
                action.toFolderPath.guid()?.let {
                    val toFolderGuid = it.toLong()
                    val fileCount = action.fileGuids.size
                    val fileNumberSuffix = if (fileCount <= 2) fileCount.toString() else "n"

                    val successMsg =
                        "items_move_to_folder_success_message__$fileNumberSuffix"

                    // The move is done with addToFolder on the target folder, then the target path
                    // is reloaded and ItemsMessageEffects gets the action and success key.
                    repository
                        .addToFolder(action.fileGuids.map { it.toLong() }, toFolderGuid)
                        .andThen(
                            loadEntriesForPath(action.toFolderPath)
                                .flatMap(ItemsMessageEffects(action, successMsg))
                        )
                        .startWithItem(Result.Loading)
                } ?: Observable.empty()
            }
            is Action.AddFilesToFolder -> {
                // Same flow as MoveFilesToFolder; only the message key family and the effect
                // mapper, AddItemsEffects, differ.
                action.toFolderPath.guid()?.let {
                    val toFolderGuid = it.toLong()
                    val fileCount = action.fileGuids.size
                    val fileNumberSuffix = if (fileCount <= 2) fileCount.toString() else "n"

                    val successMsg =
                        "add_to_folders_operation_successfull__$fileNumberSuffix"

                    repository
                        .addToFolder(action.fileGuids.map { it.toLong() }, toFolderGuid)
                        .andThen(
                            loadEntriesForPath(action.toFolderPath)
                                .flatMap(AddItemsEffects(action, successMsg))
                        )
                        .startWithItem(Result.Loading)
                } ?: Observable.empty()
            }
            is Action.SaveFileToFolder -> {
                // The folder is reloaded only after saveMetadata completes; RenameItemEffects
                // turns the entries into Results.
                repository
                    .saveMetadata(action.fileGuid, action.fileName, action.mediaType)
                    .andThen(
                        loadEntriesForGuid(action.folderGuid)
                            .flatMap(RenameItemEffects)
                    )
                    .startWithItem(Result.Loading)
            }
            is Action.RemoveFileFromFolder -> {
                // The single file is deleted through deleteFiles with a one-element set, then the
                // given folder is reloaded.
                repository
                    .deleteFiles(setOf(action.fileGuid))
                    .andThen(
                        loadEntriesForGuid(action.folderGuid)
                            .flatMap(DeleteItemFromFolderEffects)
                    )
                    .startWithItem(Result.Loading)
            }
            is Action.DeleteFiles -> {
                // Deletes all given files in one call, then reloads folderGuid.
                repository
                    .deleteFiles(action.fileGuids)
                    .andThen(
                        loadEntriesForGuid(action.folderGuid)
                            .flatMap(DeleteItemsFromFolderEffects)
                    )
                    .startWithItem(Result.Loading)
            }
            is Action.DeleteSelected -> {
                // Runs strictly in order: files are deleted, then folders, then the folder is
                // reloaded; a failure at any step stops the later ones.
                repository
                    .deleteFiles(action.fileGuids)
                    .andThen(
                        repository
                            .deleteFolders(action.folderGuids.map { it.toLong() })
                    )
                    .andThen(
                        loadEntriesForGuid(action.folderGuid)
                            .flatMap(DeleteItemsFromFolderNotifyEffects)
                    )
                    .startWithItem(Result.Loading)
            }
            is Action.DownloadFiles -> {
                // After the download call completes, emits a "common_downloading" message and then
                // clears the selection; no Loading result is emitted first.
                repository
                    .downloadFiles(action.fileGuids, action.bwsForced)
                    .andThen(
                        fromVarargs(
                            Result.Message("common_downloading"),
                            Result.DismissAllSelectionsResult
                        )
                    )
            }
            is Action.NetworkStatusChanged -> Observable.just(
                Result.NetworkStatus(
                    action.isConnected
                )
            )
            is Action.SetFileSelected -> Observable.just(
                Result.FileSelectionChanged(
                    fileGuid = action.fileGuid,
                    mediaType = action.mediaType,
                    selected = action.selected
                )
            )
            is Action.SetFolderSelected -> Observable.just(
                Result.FolderSelectionChanged(
                    folderGuid = action.folderGuid,
                    selected = action.selected
                )
            )
            is Action.DismissAllSelections -> Observable.just(Result.DismissAllSelectionsResult)
            is Action.SelectAll -> Observable.just(Result.SelectAllResult)
            is Action.EnterMultiselect -> Observable.just(Result.EnterMultiselectResult)
            is Action.MaxSelectionReached -> Observable.just(
                Result.TooMuchItems(
                    "multiselect_max_selectable_items_count_message"
                )
            )
            is Action.ShareLink -> repository.getShareLink(action.folderGuid).flatMapObservable(ShareFolderEffects).startWithItem(Result.Message("sharing_folder_link"))
            is Action.CreateShareLink -> {
                // The fetched link is passed with the action to ShareItemsEffects for each
                // reloaded entry list of fromPath.
                repository
                    .getShareLink(action.folderGuid)
                    .flatMapObservable { loadEntriesForPath(action.fromPath).flatMap(ShareItemsEffects(action, it)) }
                    .startWithItem(Result.Loading)
            }
            is Action.DeleteLink -> repository.deleteLinks(listOf(action.folderGuid)).andThen(loadEntriesForPath(action.fromPath).flatMap(DeleteLinkEffects))
            is Action.UnshareFolder -> repository
                .deleteLinks(listOf(action.folderGuid))
                .andThen(loadEntriesForPath(action.fromPath).flatMap(UnshareLinkEffects(action)))
                .startWithItem(Result.Loading)
        }
    }

    /**
     * Builds the next state by copying currentViewState; the only side effect is the analytics
     * call for Result.Analytics, which returns the state as is.
     */
    override fun reduce(result: Result, currentViewState: FoldersViewState): FoldersViewState {
        return when (result) {
            is Result.Loading -> {
                // isLoading is cleared again by FolderLoaded, EntriesLoaded, ErrorResult, Message,
                // TooMuchItems and LinkReady.
                currentViewState.copy(isLoading = true)
            }
            is Result.FolderLoaded -> {
                // Opening a folder clears all selections and leaves multiselect, so stale guids
                // from the previous folder never stay selected.
                currentViewState.copy(
                    entries = result.entries,
                    currentPath = result.path,
                    isLoading = false,
                    selectedFolderGuids = setOf(),
                    selectedFilesGuids = setOf(),
                    selectedTrackSubsetGuids = setOf(),
                    isMultiselect = false
                )
            }
            is Result.EntriesLoaded -> {
                // Same reset as FolderLoaded, but currentPath is kept.
                currentViewState.copy(
                    entries = result.entries,
                    isLoading = false,
                    selectedFolderGuids = setOf(),
                    selectedFilesGuids = setOf(),
                    selectedTrackSubsetGuids = setOf(),
                    isMultiselect = false
                )
            }
            is Result.NetworkStatus -> currentViewState.copy(isConnected = result.isConnected)
            is Result.ErrorResult -> currentViewState.copy(isLoading = false)
            is Result.Message -> currentViewState.copy(isLoading = false)
            is Result.FolderSelectionChanged -> currentViewState.copy(
                selectedFolderGuids = if (result.selected) {
                    // Set plus and minus make repeats harmless: adding a guid already present or
                    // removing one that is absent leaves the set unchanged.
                    currentViewState.selectedFolderGuids + result.folderGuid
                } else {
                    currentViewState.selectedFolderGuids - result.folderGuid
                },
                isMultiselect = false
            )
            is Result.FileSelectionChanged -> {
                // Only "audio" files are tracked in the subset; other media types leave it
                // untouched.
                val selectedTrackSubsetGuids = if (result.mediaType == "audio") {
                    if (result.selected) {
                        currentViewState.selectedTrackSubsetGuids + result.fileGuid
                    } else {
                        currentViewState.selectedTrackSubsetGuids - result.fileGuid
                    }
                } else {
                    currentViewState.selectedTrackSubsetGuids
                }
                // Every selection change also sets isMultiselect to false.
                if (result.selected) {
                    currentViewState.copy(
                        selectedFilesGuids = currentViewState.selectedFilesGuids + result.fileGuid,
                        selectedTrackSubsetGuids = selectedTrackSubsetGuids,
                        isMultiselect = false
                    )
                } else {
                    currentViewState.copy(
                        selectedFilesGuids = currentViewState.selectedFilesGuids - result.fileGuid,
                        selectedTrackSubsetGuids = selectedTrackSubsetGuids,
                        isMultiselect = false
                    )
                }
            }
            is Result.DismissAllSelectionsResult -> currentViewState.copy(
                selectedFolderGuids = setOf(),
                selectedFilesGuids = setOf(),
                selectedTrackSubsetGuids = setOf(),
                isMultiselect = false
            )
            is Result.SelectAllResult -> {
                // Folders are taken first, then files fill what is left of the cap: with a cap of
                // 5, 3 folders and 4 files select all 3 folders and the first 2 files.
                val remainingToMax = maxSelectableItemsCount
                // take(remainingToMax) bounds the folder set by the cap, so remainingToMax2 is
                // never negative.
                val (selectedFolderGuids, remainingToMax2) = currentViewState.entries
                    .asSequence()
                    .mapNotNull { if (it is FoldersViewRepository.FolderEntry) it else null }
                    .take(remainingToMax)
                    .map { it.folderId }
                    .toSet().let { it to remainingToMax - it.size }

                val selectedFiles = currentViewState.entries
                    .asSequence()
                    .mapNotNull { if (it is FoldersViewRepository.FileEntry) it else null }
                    .take(remainingToMax2)
                // selectedFiles is a lazy sequence and is walked twice; both passes see the same
                // first remainingToMax2 file entries.
                val selectedFilesGuids = selectedFiles.map { it.guid }.toSet()
                val selectedTrackSubsetGuids =
                    selectedFiles.mapNotNull { if (it.mediaType == "audio") it.guid else null }
                        .toSet()
                currentViewState.copy(
                    selectedFilesGuids = selectedFilesGuids,
                    selectedFolderGuids = selectedFolderGuids,
                    selectedTrackSubsetGuids = selectedTrackSubsetGuids,
                    isMultiselect = false
                )
            }
            is Result.EnterMultiselectResult -> {
                // The only Result that sets isMultiselect to true; every selection or reload
                // Result sets it back to false.
                currentViewState.copy(
                    isMultiselect = true
                )
            }
            is Result.TooMuchItems -> currentViewState.copy(isLoading = false)
            is Result.LinkReady -> currentViewState.copy(isLoading = false)
            is Result.Analytics -> {
                // Reports the event with its optional extras and returns the same state.
                analytics.trackEventWithExtras(result.event, result.extras)
                currentViewState
            }
        }
    }

    /**
     * Only LinkReady, ErrorResult, Message and TooMuchItems produce a one-off UiMessage; all other
     * Results return null.
     */
    override fun toEffect(result: Result): UiMessage? {
        return when (result) {
            is Result.LinkReady -> UiMessage.DisplayLink(result.link)
            is Result.ErrorResult -> UiMessage.Error(result.errorCode, result.throwable)
            is Result.Message -> UiMessage.Success(result.messageKey)
            is Result.TooMuchItems -> UiMessage.TooMuchItemsSelected(result.messageKey, maxSelectableItemsCount)
            else -> null
        }
    }

    /**
     * A SAPIException supplies its own code; any other throwable is wrapped with an empty code,
     * and the throwable itself is always kept.
     */
    override fun createErrorResult(throwable: Throwable): Result {
        val code = when (throwable) {
            is SAPIException -> throwable.code
            else -> ""
        }
        return Result.ErrorResult(code, throwable)
    }

    /**
     * Starts from FoldersViewState's own default values.
     */
    override fun defaultState(): FoldersViewState {
        return FoldersViewState()
    }
}
