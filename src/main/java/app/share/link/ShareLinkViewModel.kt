/*
 * Drives the screen for one shared link as a model-view-intent loop. Intents become actions,
 * actions run as streams of results, and each result is reduced into a new view state and may also
 * map to a one-off effect. Opening loads the link's items sorted by modification date, and sharing
 * hands the URL to a chooser. Closing removes the link and then emits Close.
 */
package app.share.link

import app.sharedlinks.SharedLinkRepository
import app.viewmodel.MviViewModel
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.media.model.Item
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class ShareLinkViewModel(
    private val linkId: Long,
    private val url: String,
    private val dorleVanRepository: SharedLinkRepository,
    private val shareLinkWithChooser: ShareLauncher,
) : MviViewModel<ShareLinkViewModel.Intent, ShareLinkViewModel.ViewState, ShareLinkViewModel.Action, ShareLinkViewModel.Result, ShareLinkViewModel.Effect>() {

    sealed class Action {
        object LoadItems : Action()
        object UpdateItems : Action()
        object ShareLink : Action()
        object RemoveShare : Action()
    }

    sealed class Intent {
        object Open : Intent()
        object Close : Intent()
        object Share : Intent()
    }

    data class ViewState(val isLoading: Boolean, val items: List<Item>) {
        companion object {
            fun empty() = ViewState(isLoading = false, items = listOf())
        }
    }

    sealed class Result {
        object Loading : Result()
        object Close : Result()
        data class Error(val error: Throwable) : Result()
        data class DisplayItems(val items: List<Item>) : Result()
    }

    sealed class Effect {
        object NoEffect : Effect()
        data class Error(val error: Throwable) : Effect()
    }

    override fun defaultState(): ViewState = ViewState.empty()

    override fun executeAction(action: Action): Observable<Result> {
        // LoadItems emits Loading before the items so progress shows, while UpdateItems refreshes
        // without it. Close is concatenated, so it is emitted only after the removal stream
        // completes and not at all if that stream fails.
        return when (action) {
            is Action.LoadItems -> retrieveItems().startWithItem(Result.Loading)
            is Action.UpdateItems -> retrieveItems()
            is Action.ShareLink -> shareLink()
            is Action.RemoveShare -> removeShare().concatWith(
                Observable.just(Result.Close)
            )
        }
    }

    override fun intentToActions(
        intent: Intent,
        currentViewState: ViewState,
    ): Observable<Action> {
        // Opening with no items in the current state does a full load; with items already shown it
        // only refreshes them.
        return when (intent) {
            is Intent.Open ->
                if (currentViewState.items.isEmpty()) {
                    Observable.just(Action.LoadItems)
                } else {
                    Observable.just(Action.UpdateItems)
                }
            is Intent.Share -> Observable.just(Action.ShareLink)
            is Intent.Close -> Observable.just(Action.RemoveShare)
        }
    }

    override fun reduce(
        result: Result,
        currentViewState: ViewState,
    ): ViewState {
        // An error only clears the loading flag and keeps any items already shown; Close leaves
        // the state unchanged.
        return when (result) {
            is Result.Loading -> currentViewState.copy(
                isLoading = true,
            )
            is Result.Error -> currentViewState.copy(
                isLoading = false
            )
            is Result.DisplayItems -> currentViewState.copy(
                isLoading = false,
                items = result.items,
            )
            is Result.Close -> currentViewState
        }
    }

    public override fun toEffect(result: Result): Effect? {
        // An empty item list maps to NoEffect while a non-empty one maps to null; Loading also
        // maps to null.
        return when (result) {
            is Result.Error -> Effect.Error(error = result.error)
            is Result.DisplayItems ->
                if (result.items.isEmpty()) Effect.NoEffect
                else null
            is Result.Close -> Effect.NoEffect
            else -> null
        }
    }

    /**
     * The wrapped failure becomes isLoading = false in reduce and an Effect.Error in toEffect.
     */
    override fun createErrorResult(throwable: Throwable): Result {
        return Result.Error(throwable)
    }

    private fun retrieveItems(): Observable<Result> {
        // Items are sorted ascending by modificationdate before being wrapped in DisplayItems.
        return dorleVanRepository.getItemsSharedViaLink(linkId)
            .map { items -> items.sortedBy { it.modificationdate } }
            .toObservable()
            .map { Result.DisplayItems(it) }
    }

    /**
     * The Completable emits no items, so sharing changes neither the view state nor the effects
     * unless it fails.
     */
    private fun shareLink(): Observable<Result> = Completable.fromCallable {
            shareLinkWithChooser.shareText(url)
        }.toObservable()

    private fun removeShare(): Observable<Result> {
        // Only this screen's link id is removed, passed as a one-element list.
        return dorleVanRepository.removeSharedLinks(listOf(linkId)).toObservable()
    }
}
