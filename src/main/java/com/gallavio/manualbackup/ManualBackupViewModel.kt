/*
 * Drives a manual backup screen as a one-way pipeline: intentToActions turns UI intents into
 * actions, executeAction runs actions into results, and each result is either folded into the
 * current ViewState by reduce or turned into a one-shot Effect by toEffect. Media store queries
 * and the import run on the IO scheduler. Each query emits a Loading result first, so the view
 * briefly returns to Idle. The selection exists only inside ViewState.ShowItems, so selection
 * intents and uploads do nothing unless items are on screen. An unforced upload first asks the
 * bandwidth checker, which may produce a confirmation effect instead of the upload.
 */
package com.gallavio.manualbackup

import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import app.viewmodel.MviViewModel

/**
 * Connects the media store repository, the importer, the bandwidth checker and screen tracking to
 * the MviViewModel pipeline; the five type parameters are the nested sealed classes below.
 */
class ManualBackupViewModel(private val mediaStoreProvider: MediaStoreRepository,
                            private val mediaStoreUploader: ManualImporter,
                            private val bandwidthSaver: ItemChecker,
                            private val analytics: BackupScreenTracker)
    : MviViewModel<ManualBackupViewModel.Intent, ManualBackupViewModel.ViewState, ManualBackupViewModel.Action,
        ManualBackupViewModel.Result, ManualBackupViewModel.Effect>() {

    /**
     * These query helpers block, and each is called only inside Observable.fromCallable in
     * executeAction, so they run on the IO scheduler rather than the caller's thread.
     */
    private fun queryBuckets() = mediaStoreProvider.getBuckets()

    private fun queryItems() = mediaStoreProvider.getAllItems()

    private fun queryItemsInBucket(action: Action.BucketClicked) = mediaStoreProvider.getItemsInBucket(action.bucket)

    /**
     * Passes the chosen items and the forced flag to the importer and returns nothing, so the
     * Upload action yields no Result of its own.
     */
    private fun uploadItems(action: Action.Upload) {
        mediaStoreUploader.importItems(action.items, action.forced)
    }

    /* --------------------------------------------------------------------------------------------
     * View state
     * --------------------------------------------------------------------------------------------
     */

    sealed class ViewState {
        companion object {
            /**
             * Typed factory for the initial state that defaultState returns.
             */
            fun idle(): Idle = Idle
        }

        /**
         * Shown at start and whenever a Loading result is reduced, that is, while a query is
         * running.
         */
        object Idle : ViewState()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>) : ViewState()
        /**
         * selected starts empty for every new item list and changes only in reduce; entries are
         * matched with contains, so toggling depends on MediaStoreItem equality.
         */
        data class ShowItems(val items: List<MediaStoreItem>,
                             val selected: List<MediaStoreItem>) : ViewState()
    }

    override fun defaultState(): ViewState.Idle = ViewState.idle()

    /* --------------------------------------------------------------------------------------------
     * Intent
     * --------------------------------------------------------------------------------------------
     */

    sealed class Intent {
        object ScreenOpened : Intent()
        data class BucketClicked(val bucket: MediaStoreBucket) : Intent()
        data class ItemClicked(val item: MediaStoreItem) : Intent()
        // index is passed through unchanged to the ActivateDragToSelect effect, while the
        // long-pressed item itself is also marked selected.
        data class ItemLongClicked(val item: MediaStoreItem, val index: Int) : Intent()
        data class SetItemSelected(val item: MediaStoreItem, val selected: Boolean) : Intent()
        object SelectAll : Intent()
        object SelectNone : Intent()
        // When forced is true, the bandwidth check is skipped and the upload goes straight out.
        data class Upload(val forced: Boolean) : Intent()
        // Depending on state, this clears the selection, reloads buckets or exits with a count of
        // 0.
        object Load : Intent()
    }

    /* --------------------------------------------------------------------------------------------
     * Intent -> Action
     * --------------------------------------------------------------------------------------------
     */

    override fun intentToActions(intent: Intent, currentViewState: ViewState): Observable<Action> {
        // Some branches return from the function early and others yield the value of the when;
        // either way the result is the Observable of actions.
        return when (intent) {
            is Intent.ScreenOpened -> {
                // Tracking happens while the intent is mapped, so it fires once for each
                // ScreenOpened intent.
                analytics.trackScreen()
                // If the repository reports empty, the bucket list is loaded; otherwise all items
                // are listed directly.
                return if (mediaStoreProvider.isEmpty()) Observable.just(Action.LoadBuckets) else Observable.just(Action.LoadItems)
            }
            is Intent.BucketClicked -> Observable.just(Action.BucketClicked(intent.bucket))
            is Intent.ItemClicked -> Observable.just(Action.ItemClicked(intent.item))
            is Intent.ItemLongClicked -> fromVarargs<Action>(Action.SetItemSelected(intent.item, true),
                    Action.ActivateDragToSelect(intent.index))
            is Intent.SetItemSelected -> Observable.just(Action.SetItemSelected(intent.item, intent.selected))
            is Intent.SelectAll -> Observable.just(Action.SelectAll)
            is Intent.SelectNone -> Observable.just(Action.SelectNone)
            is Intent.Upload -> {
                // Only the current selection is uploaded; when no item list is shown there is
                // nothing to upload and the stream is empty.
                if (currentViewState is ViewState.ShowItems) {
                    val selectedItems = currentViewState.selected
                    // Example: three selected items yield Upload(items, forced) together with
                    // Exit(3), so the exit count is the number requested, not a confirmed number.
                    val uploadObservable = fromVarargs<Action>(Action.Upload(selectedItems, intent.forced),
                            Action.Exit(selectedItems.size))
                    // Forced uploads do not consult the bandwidth checker.
                    if (intent.forced) {
                        return uploadObservable
                    }
                    // Ask for confirmation first when the bandwidth saver objects to the upload
                    bandwidthSaver.isBandwidthLimited(currentViewState.selected).flatMapObservable { askConfirmation: Boolean ->
                        if (askConfirmation) Observable.just<Action>(Action.AskBWSConfirmation) else uploadObservable
                    }
                } else {
                    Observable.empty()
                }
            }
            is Intent.Load -> {
                // Example: with items shown and two selected, Load only clears the selection; with
                // none selected, it loads buckets if the repository is empty and otherwise exits
                // with 0; from Idle or ShowBuckets it exits with 0.
                if (currentViewState is ViewState.ShowItems) {
                    if (currentViewState.selected.isEmpty()) {
                        return if (mediaStoreProvider.isEmpty()) Observable.just(Action.LoadBuckets) else Observable.just(Action.Exit(0))
                    }
                    return Observable.just(Action.SelectNone)
                }
                return Observable.just(Action.Exit(0))
            }
        }
    }

    /* --------------------------------------------------------------------------------------------
     * Actions
     * --------------------------------------------------------------------------------------------
     */

    sealed class Action {
        object LoadBuckets : Action()
        object LoadItems : Action()
        data class BucketClicked(val bucket: MediaStoreBucket) : Action()
        data class ItemClicked(val item: MediaStoreItem) : Action()
        /**
         * Carries the long-pressed position through to the matching effect.
         */
        data class ActivateDragToSelect(val index: Int) : Action()
        data class SetItemSelected(val item: MediaStoreItem, val selected: Boolean) : Action()
        object SelectAll : Action()
        object SelectNone : Action()
        /**
         * Emitted instead of Upload and Exit when the bandwidth checker returns true for an
         * unforced upload.
         */
        object AskBWSConfirmation : Action()
        data class Upload(val items: List<MediaStoreItem>, val forced: Boolean) : Action()
        /**
         * uploadedItemsCount is the size of the selection at the time of the upload intent, or 0
         * for a plain exit.
         */
        data class Exit(val uploadedItemsCount: Int) : Action()
    }

    /**
     * The three query actions run on Schedulers.io and use startWithItem to emit Loading first, so
     * reduce switches to Idle before ShowBuckets or ShowItems replaces it. Selection and
     * signalling actions map one-to-one onto results synchronously.
     */
    override fun executeAction(action: Action): Observable<Result> {
        // Upload runs the import on the IO scheduler and then completes without a Result, because
        // flatMap maps its Unit to an empty Observable; the Exit action emitted alongside it
        // supplies the visible outcome.
        return when (action) {
            is Action.LoadBuckets -> Observable.fromCallable { queryBuckets() }
                    .map<Result> { Result.ShowBuckets(it) }
                    .startWithItem(Result.Loading)
                    .subscribeOn(Schedulers.io())
            is Action.LoadItems -> Observable.fromCallable { queryItems() }
                    .map<Result> { Result.ShowItems(it) }
                    .startWithItem(Result.Loading)
                    .subscribeOn(Schedulers.io())
            is Action.BucketClicked -> Observable.fromCallable { queryItemsInBucket(action) }
                    .map<Result> { Result.ShowItems(it) }
                    .startWithItem(Result.Loading)
                    .subscribeOn(Schedulers.io())
            is Action.ItemClicked -> Observable.just(Result.ItemClicked(action.item))
            is Action.ActivateDragToSelect -> Observable.just(Result.ActivateDragToSelect(action.index))
            is Action.SetItemSelected -> Observable.just(Result.SetItemSelected(action.item, action.selected))
            is Action.SelectAll -> Observable.just(Result.SelectAll)
            is Action.SelectNone -> Observable.just(Result.SelectNone)
            is Action.AskBWSConfirmation -> Observable.just(Result.AskBWSConfirmation)
            is Action.Upload -> Observable.fromCallable { uploadItems(action) }
                    .flatMap { Observable.empty<Result>() }
                    .subscribeOn(Schedulers.io())
            is Action.Exit -> Observable.just(Result.Exit(action.uploadedItemsCount))
        }
    }

    /* --------------------------------------------------------------------------------------------
     * Result
     * --------------------------------------------------------------------------------------------
     */

    sealed class Result {
        /**
         * Reduced to ViewState.Idle.
         */
        object Loading : Result()
        data class ShowBuckets(val buckets: List<MediaStoreBucket>) : Result()
        data class ShowItems(val items: List<MediaStoreItem>) : Result()
        data class ItemClicked(val item: MediaStoreItem) : Result()
        data class ActivateDragToSelect(val index: Int) : Result()
        data class SetItemSelected(val item: MediaStoreItem, val selected: Boolean) : Result()
        object SelectAll : Result()
        object SelectNone : Result()
        object AskBWSConfirmation : Result()
        /**
         * reduce leaves the state unchanged for this result, and toEffect forwards it to the view.
         */
        data class GenericError(val throwable: Throwable) : Result()
        data class Exit(val uploadedItemsCount: Int) : Result()
    }

    /**
     * Wraps a throwable in GenericError, which ends up as Effect.GenericError rather than a state
     * change.
     */
    override fun createErrorResult(throwable: Throwable): Result = Result.GenericError(throwable)

    /* --------------------------------------------------------------------------------------------
     * Result -> View state
     * --------------------------------------------------------------------------------------------
     */

    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        // Starting from the current state means that results reduce ignores (drag, confirmation,
        // error, exit), and selection results arriving outside ShowItems, leave the state
        // untouched.
        var newViewState: ViewState = currentViewState
        // ShowItems always resets the selection to a fresh empty list, so opening a bucket
        // discards any earlier selection.
        when (result) {
            is Result.Loading -> newViewState = ViewState.Idle
            is Result.ShowBuckets -> newViewState = ViewState.ShowBuckets(result.buckets)
            is Result.ShowItems -> newViewState = ViewState.ShowItems(result.items, ArrayList())
            is Result.ItemClicked -> {
                // Toggle example: with selected [a, b], clicking b gives [a] and clicking c gives
                // [a, b, c]. minus and plus return new lists, so the previous state's list is not
                // changed.
                if (currentViewState is ViewState.ShowItems) {
                    val selectedItems = currentViewState.selected
                    if (selectedItems.contains(result.item)) {
                        newViewState = currentViewState.copy(selected = currentViewState.selected.minus(result.item))
                    } else {
                        newViewState = currentViewState.copy(selected = currentViewState.selected.plus(result.item))
                    }
                }
            }
            is Result.SetItemSelected -> {
                // Unlike ItemClicked this is idempotent: selecting an item that is already
                // selected, or deselecting one that is not, keeps the same state instance, so no
                // duplicate entry is ever added.
                if (currentViewState is ViewState.ShowItems) {
                    val selectedItems = currentViewState.selected
                    if (selectedItems.contains(result.item)) {
                        if (result.selected) {
                            // If the item is already selected, just do nothing
                            newViewState = currentViewState
                        } else {
                            newViewState = currentViewState.copy(selected = currentViewState.selected.minus(result.item))
                        }
                    } else {
                        if (result.selected) {
                            newViewState = currentViewState.copy(selected = currentViewState.selected.plus(result.item))
                        } else {
                            // If the item is already unselected, just do nothing
                            newViewState = currentViewState
                        }
                    }
                }
            }
            is Result.SelectAll -> {
                if (currentViewState is ViewState.ShowItems) {
                    // toList copies items so selected is a separate list; afterwards selected.size
                    // equals items.size.
                    newViewState = currentViewState.copy(selected = currentViewState.items.toList())
                }
            }
            is Result.SelectNone -> {
                if (currentViewState is ViewState.ShowItems) {
                    // Reached from the SelectNone intent and also from Load when a selection
                    // exists.
                    newViewState = currentViewState.copy(selected = emptyList())
                }
            }
            else -> {}
        }
        return newViewState
    }

    /* --------------------------------------------------------------------------------------------
     * Effects
     * --------------------------------------------------------------------------------------------
     */

    sealed class Effect {
        /**
         * One-shot signals that are not kept in ViewState.
         */
        data class ActivateDragToSelect(val index: Int) : Effect()
        object AskBWSConfirmation : Effect()
        data class GenericError(val throwable: Throwable) : Effect()
        data class Exit(val uploadedItemsCount: Int) : Effect()
    }

    /**
     * Only four result kinds become effects; every other result returns null, meaning no effect.
     * Loading, list and selection results change only the state.
     */
    override fun toEffect(result: Result): Effect? {
        return when (result) {
            is Result.ActivateDragToSelect -> Effect.ActivateDragToSelect(result.index)
            is Result.AskBWSConfirmation -> Effect.AskBWSConfirmation
            is Result.GenericError -> Effect.GenericError(result.throwable)
            is Result.Exit -> Effect.Exit(result.uploadedItemsCount)
            else -> null
        }
    }
}
