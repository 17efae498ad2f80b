/*
 * Runs a folder search screen as an MVI pipeline. User intents become actions, actions are
 * executed against the repository to produce results, and each result is reduced into an immutable
 * view state. Errors also become one-shot effects. Initialize stores the folder id in state, and
 * every later search reads that id back from the current state, so a search sent before Initialize
 * uses the default empty folder id.
 */
package folders.search

import app.viewmodel.MviViewModel
import com.gallavio.folders.FoldersViewRepository
import io.reactivex.rxjava3.core.Observable

class FoldersSearchViewModel(
    private val repository: FoldersViewRepository,
) : MviViewModel<FoldersSearchViewModel.Intent, FoldersSearchViewModel.ViewState, FoldersSearchViewModel.Action, FoldersSearchViewModel.Result, FoldersSearchViewModel.Effect>() {

    override fun intentToActions(intent: Intent, currentViewState: ViewState): Observable<Action> = when (intent) {
        is Intent.Search -> when {
            // An empty query clears the results instead of searching. For example, typing "ab" and
            // then deleting it back to "" yields ClearSearch.
            intent.searchQuery.isEmpty() -> Observable.just(Action.ClearSearch)
            // The state's searchQuery only changes on DisplaySearch, so a query equal to the last
            // displayed one emits nothing and does not search again.
            intent.searchQuery != currentViewState.searchQuery -> Observable.just(
                Action.SearchFolder(
                    currentViewState.folderId,
                    intent.searchQuery
                )
            )
            else -> Observable.empty()
        }
        is Intent.Initialize -> Observable.just(Action.Initialize(intent.folderId))
    }

    override fun reduce(result: Result, currentViewState: ViewState): ViewState = when (result) {
        is Result.InitializeResult -> currentViewState.copy(folderId = result.folderId, isLoading = false)
        is Result.DisplaySearch -> currentViewState.copy(searchQuery = result.searchQuery, entries = result.entries, isLoading = false)
        // Only the flag changes here, so the previous entries stay visible until the next
        // DisplaySearch replaces them.
        Result.Loading -> currentViewState.copy(isLoading = true)
        is Result.ErrorResult -> currentViewState.copy(isLoading = false)
    }

    override fun toEffect(result: Result): Effect? =
        if (result is Result.ErrorResult) Effect.Error(result.message) else null

    override fun defaultState(): ViewState = ViewState()

    /**
     * Every throwable maps to the same message key, whatever its type or text.
     */
    override fun createErrorResult(throwable: Throwable): Result =
        Result.ErrorResult("common_something_went_wrong_please_try_again")

    /**
     * For SearchFolder, Loading is emitted before the repository's single result, so isLoading
     * turns true while the search runs.
     */
    override fun executeAction(action: Action): Observable<Result> = when (action) {
        is Action.Initialize -> Observable.just(Result.InitializeResult(action.folderId))
        is Action.ClearSearch -> Observable.just(Result.DisplaySearch("", emptyList()))
        is Action.SearchFolder -> repository.searchRecursiveFolders(action.searchQuery, action.folderId)
            .map<Result> { Result.DisplaySearch(action.searchQuery, it) }
            .toObservable()
            .startWithItem(Result.Loading)
    }

    sealed class Action {
        class Initialize(val folderId: String) : Action()
        object ClearSearch : Action()
        class SearchFolder(val folderId: String, val searchQuery: String) : Action()
    }

    sealed class Effect {
        data class Error(val message: String) : Effect()
    }

    sealed class Intent {
        class Initialize(val folderId: String) : Intent()
        class Search(val searchQuery: String) : Intent()
    }

    sealed class Result {
        class DisplaySearch(val searchQuery: String, val entries: List<FoldersViewRepository.FileEntry>) : Result()
        class ErrorResult(val message: String) : Result()
        class InitializeResult(val folderId: String) : Result()
        object Loading : Result()
    }

    /**
     * isLoading starts as true and stays true until the first InitializeResult, DisplaySearch or
     * ErrorResult is reduced.
     */
    data class ViewState(
        val folderId: String = "",
        val searchQuery: String = "",
        val entries: List<FoldersViewRepository.FileEntry> = emptyList(),
        val isLoading: Boolean = true,
    )
}
