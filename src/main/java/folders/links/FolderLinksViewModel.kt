/*
 * Drives a screen listing shared folders as a one-way flow. intentToActions checks each UI intent
 * against the current ViewState and turns it into zero or more actions. executeAction turns each
 * action into a stream of Result values, calling FoldersViewRepository to load, page, delete,
 * rename and share. reduce folds each result into a new immutable ViewState, and toEffect picks
 * the results that also become one-shot effects. Every delete or rename is followed by a fresh
 * reload of the first page.
 */
package folders.links

import app.folderutil.getCursor
import app.folderutil.hasMore
import app.folderutil.plusAll
import app.viewmodel.MviViewModel
import com.gallavio.folder.model.FolderLink
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.sapi.SAPIException
import com.gallavio.util.fromVarargs
import folders.links.FolderLinksViewModel.*
import folders.links.FolderLinksViewModel.Result.*
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observable.empty
import io.reactivex.rxjava3.core.Observable.just

/**
 * maxSelectableItemsCount caps selectedFolders, both in the intent checks and in the SelectAll
 * reducer. multiselectEnabled only gates the EnterMultiselect intent. entriesCountLimit is passed
 * as the page limit on every reload, and null is handed to the repository as is.
 */
class FolderLinksViewModel(
    private val repository: FoldersViewRepository,
    private val maxSelectableItemsCount: Int,
    private val multiselectEnabled: Boolean,
    private val entriesCountLimit: Int?
) : MviViewModel<Intent2, ViewState, Action, Result, Effect>() {
    
    
    /**
     * Starting state: nothing loaded, not loading and no selection. isConnected keeps its default
     * of true until a NetworkStatus result arrives.
     */
    override fun defaultState() = ViewState(
        sharedFolders = emptyList(),
        sharedFolderLinks = emptyList(),
        isLoading = false,
        selectedFolders = emptyList(),
        isMultiselect = false
    )
    
    override fun intentToActions(intent: Intent2, currentViewState: ViewState): Observable<Action> {
        return when (intent) {
            is Intent2.Init ->
                if (intent.isConnected)
                    // An online start reloads with a Loading marker. An offline start only records
                    // the network status, so the list stays empty until a ConnectionChanged intent
                    // reports connectivity.
                    just(Action.Refresh)
                else
                    just(Action.NetworkStatus(false))
            
            is Intent2.Reload ->
                if (!currentViewState.isLoading) just(Action.RefreshSilently) else empty<Action>()
            
            is Intent2.LoadMore -> {
                // A cursor is read only when the loaded list reports more pages. Otherwise, or if
                // getCursor yields null, the intent produces no action, so scrolling past the last
                // page does nothing.
                val cursor = if (currentViewState.sharedFolders.hasMore)
                    currentViewState.sharedFolders.getCursor()
                else
                    null
                if (cursor != null)
                    just(Action.LoadMoreLinks(cursor))
                else
                    empty<Action>()
            }
            is Intent2.DeleteFolder -> just(Action.DeleteFolder(intent.folderId))
            is Intent2.RenameFolder -> just(Action.RenameFolder(intent.folderId, intent.folderName))
            is Intent2.ShareFolderLink -> just(Action.ShareLinkFolder(intent.folderId))
            is Intent2.DeleteLinkFolder -> just(Action.DeleteLinks(listOf(intent.folderId)))
            is Intent2.DeleteSelected ->
                fromVarargs(
                    Action.DeleteLinks(currentViewState.selectedFolders.map { it.folderId }),
                    Action.ExitMultiselect
                )
            is Intent2.ConnectionChanged ->
                if (intent.isConnected && !currentViewState.isConnected)
                    // Refresh is added only on an offline-to-online change, where the intent says
                    // true and the state says false. Repeated online reports, or going offline,
                    // just update the flag.
                    fromVarargs(
                        Action.NetworkStatus(intent.isConnected),
                        Action.Refresh
                    )
                else
                    fromVarargs(
                        Action.NetworkStatus(intent.isConnected)
                    )
            
            is Intent2.FolderClicked ->
                if (currentViewState.isMultiselect) {
                    // isSelected is the wanted new state: true when the clicked folder is not yet
                    // selected, so each click toggles membership.
                    val isSelected = !currentViewState.selectedFolders.contains(intent.folder)
                    // Only adding is capped, and deselecting always passes. With
                    // maxSelectableItemsCount 10 and 10 folders selected, clicking an eleventh
                    // yields TooMuchItemsSelected and the selection stays unchanged.
                    if (isSelected && currentViewState.selectedFolders.size >= maxSelectableItemsCount) {
                        just(Action.TooMuchItemsSelected)
                    } else {
                        just(Action.SetFolderSelected(intent.folder, isSelected))
                    }
                } else {
                    just(Action.OpenFolder(intent.folder))
                }
            
            is Intent2.EnterMultiselect ->
                if (multiselectEnabled)
                    // When multiselect is disabled the intent is dropped. Otherwise the folder, if
                    // non-null, becomes the first selected item in reduce.
                    just(Action.EnterMultiselect(intent.folder))
                else
                    empty<Action>()
            
            is Intent2.SelectNone -> just(Action.SelectNone)
            
            is Intent2.SelectAll -> {
                // Three cases. If pages remain unloaded, every folder is fetched first. If more
                // folders are loaded than the cap, all are selected but reduce truncates the list
                // and a warning follows; for example, 80 folders with a cap of 50 select the first
                // 50. Otherwise every shown folder is selected.
                when {
                    // Has more? => SelectAll not supported without retrieving all folders
                    currentViewState.sharedFolders.hasMore ->
                        fromVarargs(Action.GetAndSelectAllFolders)
                    
                    // Selection count exceeded
                    currentViewState.sharedFolders.size > maxSelectableItemsCount ->
                        fromVarargs(Action.SelectAll, Action.TooMuchItemsSelected)
                    
                    // Select all shown items
                    else ->
                        fromVarargs(Action.SelectAll)
                }
            }
        }
    }
    
    /**
     * Fetches the whole folder list and emits Loading first. FoldersLoaded is listed before
     * SelectAll, so the selection is computed from the full list. The warning is added only when
     * the total exceeds the cap.
     */
    private fun getAndSelectAllFolders(): Observable<Result> {
        return repository.getAllFolders()
            .toObservable()
            .flatMap { allItems ->
                if (allItems.size > maxSelectableItemsCount) {
                    fromVarargs(
                        FoldersLoaded(allItems),
                        SelectAll,
                        tooMuchItemsSelectedResult()
                    )
                } else {
                    fromVarargs(
                        FoldersLoaded(allItems), SelectAll
                    )
                }
            }
            .startWithItem(Loading)
    }
    
    /**
     * Appends the next page as MoreItemsLoaded. No Loading is emitted, so isLoading is not raised
     * while paging.
     */
    private fun loadMoreLinks(cursor: String): Observable<Result> {
        return repository.getLinkedFolders(cursor)
            .map<Result> { MoreItemsLoaded(it) }
            .toObservable()
    }
    
    /**
     * Delete and rename chain a full, non-silent reload after the repository write. DeleteLinks
     * starts its reload only once the completable finishes. Actions without repository work map
     * one-to-one to results.
     */
    override fun executeAction(action: Action): Observable<Result> {
        return when (action) {
            is Action.DeleteFolder ->
                repository.deleteFolder(action.folderId.toLong())
                    .toObservable()
                    .flatMap { refreshItems() }
            is Action.RenameFolder ->
                repository.renameFolder(action.folderId.toLong(), action.folderName)
                    .toObservable()
                    .flatMap { refreshItems() }
            is Action.DeleteLinks ->
                repository.deleteLinks(action.foldersIds).andThen(refreshItems())
            is Action.ShareLinkFolder ->
                repository.getShareLink(action.folderId).flatMapObservable { fromVarargs(ShareLink(it) as Result) }
            is Action.NetworkStatus -> just<Result>(Result.NetworkStatus(action.isConnected))
            is Action.EnterMultiselect -> just<Result>(Result.EnterMultiselect(action.folder))
            is Action.OpenFolder -> just<Result>(Result.OpenFolder(action.folder))
            is Action.SetFolderSelected -> just<Result>(Result.SetFolderSelected(action.folder, action.selected))
            is Action.LoadMoreLinks -> loadMoreLinks(action.cursor)
            is Action.ExitMultiselect -> just<Result>(ExitMultiselect)
            is Action.SelectNone -> just<Result>(SelectNone)
            is Action.SelectAll -> just<Result>(SelectAll)
            is Action.TooMuchItemsSelected -> just<Result>(tooMuchItemsSelectedResult())
            is Action.GetAndSelectAllFolders -> getAndSelectAllFolders()
            is Action.Refresh -> refreshItems(false)
            is Action.RefreshSilently -> refreshItems(true)
        }
    }
    /**
     * Each branch copies only the fields its result affects. Loading raises isLoading.
     * FoldersLoaded replaces the list, while MoreItemsLoaded appends through plusAll; both clear
     * isLoading, as do ShareLink and Error. OpenFolder and TooMuchItemsSelected leave the state
     * unchanged and matter only as effects.
     */
    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        return when (result) {
            is FoldersLoaded -> currentViewState.copy(
                sharedFolders = result.folders,
                isLoading = false
            )
            is MoreItemsLoaded -> currentViewState.copy(
                sharedFolders = currentViewState.sharedFolders.plusAll(result.moreItems),
                isLoading = false
            )
            is Loading -> currentViewState.copy(isLoading = true)
            is ShareLink -> currentViewState.copy(isLoading = false)
            is EnterMultiselect ->
                currentViewState.copy(
                    selectedFolders = if (result.folder != null) currentViewState.selectedFolders + result.folder else currentViewState.selectedFolders,
                    isMultiselect = true
                )
            is ExitMultiselect ->
                currentViewState.copy(selectedFolders = emptyList(), isMultiselect = false)
            
            is SelectAll ->
                currentViewState.copy(
                    selectedFolders = if (currentViewState.sharedFolders.size > maxSelectableItemsCount)
                        currentViewState.sharedFolders.subList(0, maxSelectableItemsCount)
                    else
                        currentViewState.sharedFolders,
                    isMultiselect = true
                )
            is SetFolderSelected ->
                currentViewState.copy(
                    selectedFolders = if (result.selected)
                        currentViewState.selectedFolders + result.folder
                    else
                        currentViewState.selectedFolders - result.folder,
                    isMultiselect = true
                )
            is SelectNone ->
                currentViewState.copy(selectedFolders = emptyList(), isMultiselect = false)
            is NetworkStatus ->
                currentViewState.copy(isConnected = result.isConnected)
            is OpenFolder ->
                currentViewState
            is TooMuchItemsSelected ->
                currentViewState
            is Error ->
                currentViewState.copy(isLoading = false)
        }
    }
    
    /**
     * A SAPIException passes its code on to the Error result and effect. Any other throwable
     * yields an Error with an empty code.
     */
    override fun createErrorResult(throwable: Throwable): Result {
        val code = if (throwable is SAPIException) throwable.code else ""
        return Error(code)
    }
/**
 * Reloads the first page, limited by entriesCountLimit. The silent variant, used for Reload
 * intents, skips the Loading marker, so the list is replaced without raising isLoading. Reload
 * itself is ignored while a load is in progress.
 */
private fun refreshItems(silent: Boolean = false): Observable<Result> =
        repository.getLinkedFolders(limit = entriesCountLimit)
            .map<Result> { FoldersLoaded(it) }
            .toObservable()
            .run {
                if (!silent) {
                    startWithItem(Loading)
                } else {
                    this
                }
            }
    /**
     * Carries a message key and the cap, so the limit message can show the number. It is used both
     * for the TooMuchItemsSelected action and after fetching all folders.
     */
    private fun tooMuchItemsSelectedResult() =
        TooMuchItemsSelected("multiselect_max_selectable_items_count_message", maxSelectableItemsCount)
    /**
     * UI events. Folder ids arrive as strings. For DeleteFolder and RenameFolder, executeAction
     * converts them with toLong, which throws NumberFormatException for non-numeric ids.
     */
    sealed class Intent2 {
        object Reload: Intent2()
        object LoadMore: Intent2()
        
        class Init(val isConnected: Boolean) : Intent2()
        class ConnectionChanged(val isConnected: Boolean) : Intent2()
        class DeleteFolder(val folderId: String) : Intent2()
        class RenameFolder(val folderId: String, val folderName: String) : Intent2()
        class ShareFolderLink(val folderId: String) : Intent2()
        class DeleteLinkFolder(val folderId: String) : Intent2()
        
        data class FolderClicked(val folder: FolderEntry) : Intent2()
        data class EnterMultiselect(val folder: FolderEntry?) : Intent2()
        object DeleteSelected : Intent2()
        object SelectNone : Intent2()
        object SelectAll : Intent2()
    }    /**
     * A partial state change, as a result of a processed action.
     */
    sealed class Result {
        object Loading : Result()
        class Error(val errorCode: String) : Result()
        
        class NetworkStatus(val isConnected: Boolean) : Result()
        class FoldersLoaded(val folders: List<FolderEntry>) : Result()
        class MoreItemsLoaded(val moreItems: List<FolderEntry>) : Result()
        data class EnterMultiselect(val folder: FolderEntry?) : Result()
        data class SetFolderSelected(val folder: FolderEntry, val selected: Boolean) : Result()
        class ShareLink(val link: String) : Result()
        data class OpenFolder(val folder: FolderEntry) : Result()
        data class TooMuchItemsSelected(
            val messageKey: String,
            val maxCount: Int
        ) : Result()
        object SelectAll : Result()
        object SelectNone : Result()
        object ExitMultiselect : Result()
        
    }
    /**
     * Internal commands produced by intentToActions. Each one is handled by exactly one branch of
     * executeAction.
     */
    sealed class Action {
        object Refresh : Action()
        object RefreshSilently : Action()
        class NetworkStatus(val isConnected: Boolean) : Action()
        class LoadMoreLinks(val cursor: String) : Action()
        class DeleteFolder(val folderId: String) : Action()
        class RenameFolder(val folderId: String, val folderName: String) : Action()
        class DeleteLinks(val foldersIds: List<String>) : Action()
        class ShareLinkFolder(val folderId: String) : Action()
        data class OpenFolder(val folder: FolderEntry) : Action()
        data class SetFolderSelected(val folder: FolderEntry, val selected: Boolean) : Action()
        data class EnterMultiselect(val folder: FolderEntry?) : Action()
        object SelectNone : Action()
        object SelectAll : Action()
        object TooMuchItemsSelected: Action()
        object ExitMultiselect : Action()
        object GetAndSelectAllFolders: Action()
    }
    /**
     * One-shot events derived from results by toEffect, held separately from ViewState.
     */
    sealed class Effect {
        data class Error(val message: String) : Effect()
        data class OpenFolder(val folder: FolderEntry) : Effect()
        data class ShareLink(val link: String) : Effect()
        data class TooMuchItemsSelected(
            val messageKey: String,
            val maxCount: Int
        ) : Effect()
    } /**
     * The UI state: shared folders and links, the selection, and the loading, connection and multiselect flags.
     */
    data class ViewState(
        val sharedFolders: List<FolderEntry>,
        val sharedFolderLinks: List<FolderLink> = listOf(),
        val selectedFolders: List<FolderEntry> = listOf(),
        val isLoading: Boolean,
        val isConnected: Boolean = true,
        val isMultiselect: Boolean = false
    )
    {
        /**
         * True while in multiselect even with nothing selected, or whenever the selection is
         * non-empty.
         */
        fun hasSelectedItems(): Boolean {
            return isMultiselect || selectedFolders.isNotEmpty()
        }
    }
    /**
     * Only Error, ShareLink, OpenFolder and TooMuchItemsSelected produce effects. Every other
     * result returns null.
     */
    override fun toEffect(result: Result) : Effect? {
        return when(result) {
            is Error -> Effect.Error(result.errorCode)
            is ShareLink -> Effect.ShareLink(result.link)
            is OpenFolder -> Effect.OpenFolder(result.folder)
            is TooMuchItemsSelected -> Effect.TooMuchItemsSelected(result.messageKey, result.maxCount)
            else -> null
        }
    }
}
