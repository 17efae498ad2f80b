/*
 * Drives a screen of shared media links through an intent, action and result cycle.
 * intentToActions turns each Intent2, read against the current ViewState, into zero or more
 * Actions. executeAction turns each Action into a stream of Result2 from the repository, the share
 * launcher or a constant. reduce folds each result into a new ViewState, and toEffect maps errors,
 * link opens, limit warnings and deletions to one-shot Effects. The selection size is checked
 * against maxSelectableItemsCount both when intents are mapped and when SelectAll is reduced.
 */
package dorlevan

import app.folderutil.cursor
import app.folderutil.hasMore
import app.folderutil.minusAll
import app.folderutil.plusAll
import app.sharedlinks.SharedLinkRepository
import app.viewmodel.MviViewModel
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.sapi.SAPIException
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observable.empty
import io.reactivex.rxjava3.core.Observable.just

/**
 * entriesCountLimit is passed as the page limit of the first and refresh loads and may be null.
 * multiselectEnabled is consulted only for the EnterMultiselect intent.
 */
class DorleVanViewModel(
    private val repository: SharedLinkRepository,
    private val shareLinkWithChooser: ShareLauncher,
    private val maxSelectableItemsCount: Int,
    private val multiselectEnabled: Boolean,
    private val entriesCountLimit: Int?
) : MviViewModel<
    DorleVanViewModel.Intent2,
    DorleVanViewModel.ViewState,
    DorleVanViewModel.Action,
    DorleVanViewModel.Result2,
    DorleVanViewModel.Effect>() {

    override fun intentToActions(intent: Intent2, currentViewState: ViewState): Observable<Action> {
        return when (intent) {
            is Intent2.Initialize -> {
                // When offline, no load starts and only the offline status is recorded. A later
                // NetworkStatusChanged with a connected flag then triggers the load.
                if (intent.isConnected) {
                    just(Action.Initialize)
                } else {
                    just(Action.NetworkStatusChanged(false))
                }
            }

            is Intent2.LoadMore -> {
                // Paging needs both hasMore and a non-null cursor. If either is missing, the
                // intent produces no action.
                if (currentViewState.dorleVan.hasMore) {
                    currentViewState.dorleVan.cursor?.let {
                        just<Action>(Action.LoadMoreLinks(it))
                    } ?: empty()
                } else {
                    empty()
                }
            }

            is Intent2.DeleteLink -> just(Action.DeleteLinks(setOf(intent.mediaSharedLink)))

            is Intent2.ShareLink -> just(Action.ShareLink(intent.mediaSharedLink))

            is Intent2.Refresh -> if (!currentViewState.isLoading) just(Action.Refresh) else empty()

            is Intent2.NetworkStatusChanged -> {
                // Only a change from disconnected to connected reloads, with the status action
                // listed before Initialize. Repeated connected events while already connected only
                // record the status.
                if (intent.isConnected && !currentViewState.isConnected) {
                    fromVarargs(
                        Action.NetworkStatusChanged(intent.isConnected),
                        Action.Initialize
                    )
                } else {
                    fromVarargs(Action.NetworkStatusChanged(intent.isConnected))
                }
            }

            is Intent2.LinkClicked -> {
                if (currentViewState.isMultiselect) {
                    // selectState is the state the link would move to: true when it is not yet
                    // selected. Only selecting is capped and deselecting always passes. Example:
                    // with a cap of 50 and 50 links selected, clicking an unselected link yields
                    // TooMuchItemsSelected, while clicking a selected one removes it.
                    val selectState = !currentViewState.selectedLinks.contains(intent.mediaSharedLink)
                    if (selectState && currentViewState.selectedLinks.size >= maxSelectableItemsCount) {
                        just(Action.TooMuchItemsSelected)
                    } else {
                        just(Action.SetLinkSelected(intent.mediaSharedLink, selectState))
                    }
                } else {
                    // Outside multiselect a click opens the link, and the title travels unchanged
                    // to Effect.OpenLink.
                    just(Action.OpenLink(intent.mediaSharedLink, intent.title))
                }

            }

            is Intent2.EnterMultiselect -> {
                // With multiselect disabled the intent is dropped and the state does not change.
                if (multiselectEnabled) {
                    just(Action.EnterMultiselect(intent.mediaSharedLink))
                } else {
                    empty()
                }
            }

            is Intent2.SelectNone -> just(Action.SelectNone)

            is Intent2.SelectAll -> {
                // If more pages exist, every link is fetched first and the cap is applied there.
                // Otherwise, with a cap of 50 and 80 loaded links, SelectAll selects the first 50
                // in reduce and TooMuchItemsSelected raises the warning.
                if (currentViewState.dorleVan.hasMore) {
                    fromVarargs(Action.GetAndSelectAll)
                } else if (currentViewState.dorleVan.size > maxSelectableItemsCount) {
                    fromVarargs(Action.SelectAll, Action.TooMuchItemsSelected)
                } else {
                    fromVarargs(Action.SelectAll)
                }
            }

            is Intent2.DeleteSelected -> {
                // The selected set is read from the state when the intent arrives. The following
                // ExitMultiselect empties the selection without changing which links are deleted.
                fromVarargs(
                    Action.DeleteLinks(currentViewState.selectedLinks),
                    Action.ExitMultiselect
                )
            }
        }
    }

    /**
     * Collects the linkId of each link and removes them all in one repository call. LinksDeleted
     * is concatenated after the Completable, so it is emitted only once removal completes. If
     * removal fails, it is not emitted and the list is left as it was.
     */
    private fun deleteLinks(dorleVan: Set<MediaSharedLink>): Observable<Result2> {
        val ids = mutableListOf<Long>()
        dorleVan.forEach {
            ids.add(it.linkId)
        }
        return repository.removeSharedLinks(ids)
            .toObservable<Result2>()
            .concatWith(
                fromVarargs(
                    Result2.LinksDeleted(
                        dorleVan,
                        "shared_links_delete_link_success_message",
                        dorleVan.size
                    )
                )
            )
    }

    /**
     * Loading is emitted first and clears the list in reduce. The full list then replaces it, and
     * SelectAll selects from it. Example: with a cap of 50 and 120 links fetched, the first 50 are
     * selected and a TooMuchItemsSelected result follows.
     */
    private fun getAndSelectAll(): Observable<Result2> =
        repository.getAllDorleVan()
            .toObservable()
            .flatMap { allItems ->
                if (allItems.size > maxSelectableItemsCount) {
                    fromVarargs(
                        Result2.LinksLoaded(allItems),
                        Result2.SelectAll,
                        createTooMuchItemsSelectedResult()
                    )
                } else {
                    fromVarargs(
                        Result2.LinksLoaded(allItems),
                        Result2.SelectAll,
                    )
                }
            }
            .startWithItem(Result2.Loading)

    /**
     * Fetches the page after cursor. Its MoreLinksMapper result is appended to the current list in
     * reduce rather than replacing it.
     */
    private fun loadMoreLinks(cursor: String): Observable<Result2> =
        repository.getDorleVan(cursor)
            .map(MoreLinksMapper::toMoreLinksLoaded)
            .toObservable()

    // A silent load keeps the current list instead of emitting Loading first.
    private fun loadLinks(silent: Boolean = false): Observable<Result2> =
        repository.getDorleVan(limit = entriesCountLimit)
            .map(LinksMapper::toLinksLoaded)
            .toObservable()
            .compose { upstream ->
                if (silent) {
                    // Used by Refresh, so the old list stays visible until LinksLoaded replaces
                    // it.
                    upstream
                } else {
                    // Loading runs startLoading, which empties the list and sets isLoading before
                    // the fetched page arrives.
                    upstream.startWithItem(Result2.Loading)
                }
            }

    /**
     * showShareChooser runs when the Completable is subscribed. ShareChooserShown follows only if
     * that call returns without throwing.
     */
    private fun shareLink(mediaSharedLink: MediaSharedLink): Observable<Result2> =
        Completable.fromCallable { showShareChooser(mediaSharedLink) }
            .toObservable<Result2>()
            .concatWith(fromVarargs(Result2.ShareChooserShown(mediaSharedLink)))

    private fun showShareChooser(mediaSharedLink: MediaSharedLink) {
        shareLinkWithChooser.shareText(mediaSharedLink.url)
    }

    /**
     * The one place that builds the cap warning, used by both the action path and getAndSelectAll.
     */
    private fun createTooMuchItemsSelectedResult() =
        Result2.TooMuchItemsSelected(
            messageKey = "multiselect_max_selectable_items_count_message",
            maxCount = maxSelectableItemsCount
        )

    override fun defaultState(): ViewState = ViewState.createEmptyState()

    /**
     * A failed delete gets a fixed error code whatever the throwable. Other actions use the base
     * class handling.
     */
    override fun mapErrorToResult(action: Action, throwable: Throwable): Result2 =
        when (action) {
            is Action.DeleteLinks -> Result2.Error("shared_link_delete_view_error_code")

            else -> super.mapErrorToResult(action, throwable)
        }

    /**
     * Only a SAPIException supplies its own code; any other throwable gets the fixed fallback.
     */
    override fun createErrorResult(throwable: Throwable): Result2 =
        Result2.Error(if (throwable is SAPIException) throwable.code else "")

    /**
     * Initialize shows Loading before fetching, while Refresh fetches silently. Actions that need
     * no repository or launcher call map to a single result through just.
     */
    override fun executeAction(action: Action): Observable<Result2> {
        return when (action) {
            is Action.Initialize -> loadLinks()

            is Action.Refresh -> loadLinks(true)

            Action.GetAndSelectAll -> getAndSelectAll()

            is Action.LoadMoreLinks -> loadMoreLinks(action.cursor)
            is Action.ShareLink -> shareLink(action.mediaSharedLink)
            is Action.NetworkStatusChanged -> just(Result2.NetworkStatusChanged(action.isConnected))
            is Action.EnterMultiselect -> just(Result2.EnterMultiselect(action.mediaSharedLink))
            Action.ExitMultiselect -> just(Result2.MultiselectExited)
            is Action.OpenLink -> just(Result2.OpenLink(action.mediaSharedLink, action.title))
            is Action.SetLinkSelected -> just(
                Result2.SetLinkSelected(
                    action.mediaSharedLink,
                    action.selected
                )
            )

            is Action.SelectNone -> just(Result2.SelectNone)
            is Action.SelectAll -> just(Result2.SelectAll)
            is Action.TooMuchItemsSelected -> just(createTooMuchItemsSelectedResult())
            is Action.DeleteLinks -> deleteLinks(action.dorleVan)
        }
    }

    /**
     * Each branch returns either a copy of the current state or the same state unchanged.
     */
    override fun reduce(result: Result2, currentViewState: ViewState): ViewState {
        return when (result) {
            is Result2.LinksLoaded -> currentViewState.replaceLinks(result.dorleVan)
            is Result2.MoreLinksLoaded -> currentViewState.appendLinks(result.moreDorleVan)
            is Result2.Error -> currentViewState.copy(isLoading = false)
            is Result2.LinksDeleted -> currentViewState.withoutLinks(result.dorleVan)
            // A non-silent load empties the list while it is loading, in addition to setting
            // isLoading.
            Result2.Loading -> currentViewState.startLoading()
            is Result2.EnterMultiselect -> {
                // A null link enters multiselect with the current selection kept. A non-null link
                // is added to the selection.
                val newSelectedLinks = if (result.mediaSharedLink == null) {
                    currentViewState.selectedLinks
                } else {
                    currentViewState.selectedLinks + result.mediaSharedLink
                }
                currentViewState.copy(
                    selectedLinks = newSelectedLinks,
                    isMultiselect = true,
                )
            }

            is Result2.MultiselectExited -> currentViewState.copy(
                selectedLinks = emptySet(),
                isMultiselect = false
            )

            is Result2.NetworkStatusChanged -> currentViewState.copy(isConnected = result.isConnected)

            is Result2.SetLinkSelected -> {
                // Adding a link already in the set, or removing one not in it, leaves the set
                // unchanged. Any selection change also turns multiselect on.
                val newSelectedLinks = if (result.selected) {
                    currentViewState.selectedLinks + result.mediaSharedLink
                } else {
                    currentViewState.selectedLinks - result.mediaSharedLink
                }
                currentViewState.copy(selectedLinks = newSelectedLinks, isMultiselect = true)
            }

            // Selects only from the loaded list, in list order. Example: with a cap of 50 and 80
            // loaded links, subList(0, 50) selects the first 50. With 30 links, all 30 are
            // selected.
            Result2.SelectAll -> currentViewState.copy(
                selectedLinks = if (currentViewState.dorleVan.size > maxSelectableItemsCount) {
                    currentViewState.dorleVan.subList(0, maxSelectableItemsCount).toSet()
                } else {
                    currentViewState.dorleVan.toSet()
                },
                isMultiselect = true
            )

            // Leaves multiselect just as MultiselectExited does.
            Result2.SelectNone -> currentViewState.copy(
                selectedLinks = emptySet(),
                isMultiselect = false
            )

            is Result2.ShareChooserShown -> currentViewState
            is Result2.OpenLink -> currentViewState
            is Result2.TooMuchItemsSelected -> currentViewState
        }
    }

    /**
     * Only errors, link opens, cap warnings and successful deletions produce an Effect. Every
     * other result changes only the state, or nothing.
     */
    override fun toEffect(result: Result2): Effect? {
        return when (result) {
            is Result2.Error -> Effect.Error(errorCode = result.errorCode)
            is Result2.OpenLink -> Effect.OpenLink(
                mediaSharedLink = result.mediaSharedLink,
                title = result.title
            )

            is Result2.TooMuchItemsSelected -> Effect.TooMuchItemsSelected(
                messageKey = result.messageKey,
                maxCount = result.maxCount
            )

            is Result2.LinksDeleted -> Effect.DeleteSucceeded(
                result.messageKey,
                result.deletedCount,
            )

            else -> null
        }
    }

    /**
     * An immutable snapshot of the screen. selectedLinks is a set kept apart from the dorleVan
     * list.
     */
    data class ViewState(
        val dorleVan: List<MediaSharedLink>,
        val isLoading: Boolean,
        val isConnected: Boolean = true,
        val selectedLinks: Set<MediaSharedLink> = emptySet(),
        val isMultiselect: Boolean = false
    ) {
        /**
         * True in multiselect mode, and also whenever any link is selected even if isMultiselect
         * is false.
         */
        val isSelectionActive: Boolean
            get() = isMultiselect || selectedLinks.isNotEmpty()

        companion object {
            // Starts with no links, not loading, connected, nothing selected and multiselect off.
            fun createEmptyState() =
                ViewState(
                    dorleVan = emptyList(),
                    isLoading = false
                )
        }

        /**
         * Removes the deleted links from the list and leaves isLoading as it was.
         */
        fun withoutLinks(linksDeleted: Set<MediaSharedLink>) =
            this.copy(dorleVan = dorleVan.minusAll(linksDeleted))

        fun startLoading() =
            this.copy(dorleVan = emptyList(), isLoading = true)

        /**
         * Adds a later page to the end of the current list and ends loading.
         */
        fun appendLinks(moreDorleVan: List<MediaSharedLink>) =
            this.copy(
                dorleVan = dorleVan.plusAll(moreDorleVan),
                isLoading = false
            )

        /**
         * Replaces the whole list and ends loading. This is used for both the first page and the
         * full fetch from getAndSelectAll.
         */
        fun replaceLinks(dorleVan: List<MediaSharedLink>) =
            this.copy(
                dorleVan = dorleVan,
                isLoading = false
            )
    }

    /**
     * Events from the screen. The isConnected flags come from whoever sends the intent.
     */
    sealed class Intent2 {
        data class Initialize(val isConnected: Boolean) : Intent2()
        object Refresh : Intent2()
        object LoadMore : Intent2()
        data class LinkClicked(val mediaSharedLink: MediaSharedLink, val title: String) : Intent2()
        data class NetworkStatusChanged(val isConnected: Boolean) : Intent2()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Intent2()
        data class DeleteLink(val mediaSharedLink: MediaSharedLink) : Intent2()
        /**
         * A null link enters multiselect without selecting anything.
         */
        data class EnterMultiselect(val mediaSharedLink: MediaSharedLink?) : Intent2()
        object SelectNone : Intent2()
        object SelectAll : Intent2()
        object DeleteSelected : Intent2()
    }

    /**
     * Steps chosen by intentToActions. The objects carry no data, while the data classes carry the
     * link, cursor, flag or set the step needs.
     */
    sealed class Action {
        object Refresh : Action()
        object Initialize : Action()
        object GetAndSelectAll : Action()
        object ExitMultiselect : Action()
        object SelectNone : Action()
        object SelectAll : Action()
        object TooMuchItemsSelected : Action()

        data class LoadMoreLinks(val cursor: String) : Action()
        data class NetworkStatusChanged(val isConnected: Boolean) : Action()
        data class ShareLink(val mediaSharedLink: MediaSharedLink) : Action()
        data class EnterMultiselect(val mediaSharedLink: MediaSharedLink?) : Action()
        data class OpenLink(val mediaSharedLink: MediaSharedLink, val title: String) : Action()
        data class SetLinkSelected(val mediaSharedLink: MediaSharedLink, val selected: Boolean) :
            Action()

        /**
         * Holds one link for DeleteLink, or the whole selection for DeleteSelected.
         */
        data class DeleteLinks(val dorleVan: Set<MediaSharedLink>) : Action()
    }


    /**
     * Outputs of executeAction, each consumed by reduce and toEffect.
     */
    sealed class Result2 {
        object Loading : Result2()
        object MultiselectExited : Result2()
        object SelectNone : Result2()
        object SelectAll : Result2()

        data class EnterMultiselect(val mediaSharedLink: MediaSharedLink?) : Result2()
        /**
         * Replaces the list in reduce, while MoreLinksLoaded appends to it.
         */
        class LinksLoaded(val dorleVan: List<MediaSharedLink>) : Result2()
        data class LinksDeleted(
            val dorleVan: Set<MediaSharedLink>,
            val messageKey: String,
            val deletedCount: Int
        ) :
            Result2()

        class MoreLinksLoaded(val moreDorleVan: List<MediaSharedLink>) : Result2()
        /**
         * Marks that the share call returned. reduce keeps the state and toEffect returns null for
         * it.
         */
        data class ShareChooserShown(private val mediaSharedLink: MediaSharedLink) : Result2()

        data class TooMuchItemsSelected(val messageKey: String, val maxCount: Int) : Result2()
        data class OpenLink(val mediaSharedLink: MediaSharedLink, val title: String) : Result2()

        data class SetLinkSelected(val mediaSharedLink: MediaSharedLink, val selected: Boolean) :
            Result2()

        data class NetworkStatusChanged(val isConnected: Boolean) : Result2()
        data class Error(val errorCode: String) : Result2()

    }

    /**
     * One-shot events derived from results that are not kept in ViewState.
     */
    sealed class Effect {
        data class Error(val errorCode: String) : Effect()

        data class OpenLink(val mediaSharedLink: MediaSharedLink, val title: String) : Effect()
        data class DeleteSucceeded(val messageKey: String, val deletedCount: Int) : Effect()

        data class TooMuchItemsSelected(val messageKey: String, val maxCount: Int) : Effect()
    }
}
