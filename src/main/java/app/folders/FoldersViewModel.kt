/*
 * Drives a folder browser in an MVI style. User intents become actions, actions run repository
 * calls that emit results, and results are either reduced into the view state or turned into
 * one-shot error effects. Navigation intents build the target path from the current state's path,
 * and every target is shown through ShowFolderAction, which loads that folder's subfolders.
 * Creating a folder first creates it and then reloads the subfolders of the current folder.
 * Loading is emitted before each load so the state can show progress until entries arrive.
 */
package app.folders

import app.folders.FoldersViewModel.Action.CreateFolderAction
import app.folders.FoldersViewModel.Action.ShowFolderAction
import app.folders.FoldersViewModel.Result.FolderLoaded
import app.viewmodel.MviViewModel
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository
import io.reactivex.rxjava3.core.Observable

class FoldersViewModel(
    val repository: FoldersViewRepository
) : MviViewModel<FoldersViewModel.Intent, FoldersViewModel.ViewState, FoldersViewModel.Action, FoldersViewModel.Result, FoldersViewModel.Effect>() {
    override fun defaultState(): ViewState = ViewState()

    /**
     * The throwable is ignored, so every failure produces the same generic message key.
     */
    override fun createErrorResult(throwable: Throwable): Result =
        Result.Failed("common_something_went_wrong_please_try_again")

    override fun intentToActions(
        intent: Intent,
        currentViewState: ViewState
    ): Observable<Action> = when (intent) {
        // The root becomes a one-entry path built from the root folder's name, id and shared flag.
        Intent.LoadRoot ->
            repository
                .getRootFolder()
                .toObservable()
                .map { ShowFolderAction(FolderPath.create(FolderPathEntry(it.name, it.folderId, it.isShared))) }
        is Intent.OpenFolder ->
            Observable.just(
                ShowFolderAction(
                    currentViewState.currentPath.pathToChildFolder(intent.folder)
                )
            )
        Intent.NavigateUp ->
            Observable.just(
                ShowFolderAction(currentViewState.currentPath.pathToParent())
            )
        is Intent.CreateFolder ->
            Observable.just(CreateFolderAction(currentViewState.currentPath, intent.folderName))
        is Intent.ShowPath ->
            Observable.just(ShowFolderAction(intent.folderPath))
    }

    /**
     * If the path yields no guid, the action emits nothing, so the state, including isLoading, is
     * left unchanged.
     */
    override fun executeAction(action: Action): Observable<Result> = when (action) {
        is ShowFolderAction ->
            action.folderPath.guid()
                ?.let {
                    repository
                        .getSubfolders(it)
                        .map<Result> { entries ->
                            FolderLoaded(
                                currentPath = action.folderPath,
                                entries = entries
                            )
                        }
                        .toObservable()
                        .startWithItem(Result.Loading)
                } ?: Observable.empty()

        is CreateFolderAction -> {
            // flatMap makes the reload wait until creation succeeds. The guid is converted to Long
            // for creation but passed unchanged to getSubfolders.
            action.currentPath.guid()?.let { guid ->
                // After creating the folder, reload the entries of the current folder
                repository
                    .createFolder(action.folderName, guid.toLong())
                    .flatMap { repository.getSubfolders(guid) }
                    .map<Result> { entries ->
                        FolderLoaded(
                            currentPath = action.currentPath,
                            entries = entries
                        )
                    }
                    .toObservable()
                    .startWithItem(Result.Loading)
            } ?: Observable.empty()
        }
    }

    /**
     * Loading only sets the flag, so the old path and entries stay visible until FolderLoaded
     * replaces both together. Failed clears the flag but keeps the previous entries.
     */
    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ): ViewState = when (result) {
        is FolderLoaded ->
            currentViewState.copy(
                currentPath = result.currentPath,
                entries = result.entries,
                isLoading = false
            )
        is Result.Loading ->
            currentViewState.copy(isLoading = true)

        is Result.Failed ->
            currentViewState.copy(isLoading = false)
    }

    /**
     * Only Failed produces an effect, and its message key is passed through as the Error message.
     */
    override fun toEffect(result: Result): Effect? =
        when (result) {
            is Result.Failed -> Effect.Error(result.messageKey)
            else -> null
        }

    sealed class Intent {
        class OpenFolder(val folder: FolderPathEntry) : Intent()
        class ShowPath(val folderPath: FolderPath) : Intent()
        class CreateFolder(val folderName: String) : Intent()
        object NavigateUp : Intent()
        object LoadRoot : Intent()
    }

    /**
     * isLoading defaults to true, so a fresh state reads as loading until the first FolderLoaded
     * or Failed result is reduced.
     */
    data class ViewState(
        val currentPath: FolderPath = FolderPath.empty(),
        val entries: List<FolderEntry> = listOf(),
        val isLoading: Boolean = true,
    )

    sealed class Action {
        class ShowFolderAction(val folderPath: FolderPath) : Action()
        class CreateFolderAction(val currentPath: FolderPath, val folderName: String) : Action()
    }

    sealed class Result {
        class FolderLoaded(
            val currentPath: FolderPath,
            val entries: List<FolderEntry>
        ) : Result()

        class Failed(val messageKey: String) : Result()
        object Loading : Result()
    }

    sealed class Effect {
        data class Error(val message: String) : Effect()
    }
}
