package app.welleza

import android.net.Uri
import app.viewmodel.MviViewModel
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceUsage
import com.gallavio.client.storage.Record
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import analytics.Analytics2
import functional.BundleSupplier

/**
 * ViewModel implementation for the WelleZa screen
 */
class WelleZaViewModel(
    private val spaceSaver: SpaceSaverController,
    private val analytics: Analytics2,
    private val defaultASyncDeletePageSize: Int = 2000
) : MviViewModel<
    WelleZaViewModel.UserIntent,
    WelleZaViewModel.ViewState,
    WelleZaViewModel.Action,
    WelleZaViewModel.Result,
    WelleZaViewModel.UiEvent>() {

    companion object {
        private const val TAG = "WelleZa"
    }

    /**
     * Defines the possible states of this screen
     */
    open class ViewState(private val description: String) {

        /**
         * Provide a descritption to this state
         */
        fun describe(): String = "State: $description"

        /**
         * Initial state
         */
        object Idle : ViewState("Idle")

        /**
         * Computing the freeable space state
         */
        object ComputingFreeableSpace : ViewState("Computing freeable space")

        /**
         * Deleting items state
         */
        object DeletingItems : ViewState("Deleting items")

        /**
         * Result state showing the freeable space
         */
        data class SpaceComputed(val info: SpaceUsage) : ViewState("Freeable space computed: $info")

        /**
         * Result state showing the deletion result
         */
        data class ItemsDeleted(val info: SpaceUsage) : ViewState("Items deleted: $info")

        /**
         * Result state showing an error
         */
        data class GenericError(val throwable: Throwable) : ViewState("Error ${throwable.message}")

        /**
         * Result state showing the deletion cancelled by the user
         */
        object DeletionCancelledState : ViewState("Deletion cancelled by the user")

        /**
         * Result state showing the items could not be deleted
         */
        object ItemsNotDeletedState : ViewState("Items not deleted")

    }

    /**
     * Intents are the way the user communicates with the VM
     */
    open class UserIntent(private val description: String) {

        /**
         * Provide a descritption to this event
         */
        fun describe(): String = "Intent: $description"

        /**
         * initialization intent
         */
        object Initialization : UserIntent("Initialization")

        /**
         * Intent to delete clearing the sync source without confirmation
         */
        object StartDeleting : UserIntent("Start deleting items")

        /**
         * Intent to delete clearing the sync source with confirmation
         */
        object StartDeletingWithConsent : UserIntent("Start deleting items with user's consent")

        /**
         * Intent when cancelling the deletion
         */
        object DeletionCancelled : UserIntent("Deletion cancelled by the user")

        /**
         * Intent to notify that the items have been deleted with the user's consent
         */
        data class ItemsDeletedCallback(val info: SpaceUsage) : UserIntent("Items deleted with user's consent: $info")

        /**
         * Intent to notify when the items could not be deleted
         */
        object ItemsNotDeleted : UserIntent("Items not deleted")

        /**
         * Intent when share app is tapped
         */
        object ShareAppTapped : UserIntent("User selected to share the app")

        /**
         * Intent when share later is tapped
         */
        object MaybeLaterTapped : UserIntent("Maybe later button")

    }

    /**
     * The take actions that the VM will implemenent when an intent is sent
     */
    sealed class Action {
        // When clearing the sync source, with the user's consent when async
        data class Cleanup(val async: Boolean) : Action()
        // Load the space info
        object Initialize : Action()
        // Notify items have been deleted (with user's consent)
        data class ItemsDeletedCallback(val info: SpaceUsage) : Action()
        // Notify items have not been deleted
        object ItemsNotDeletedCallback : Action()
        // User cancelled the deletion
        object DeletionCancelledByUser : Action()
        // Share the app
        object ShareApp : Action()
        // Later button tapped
        object MaybeLater : Action()
    }

    /**
     * The take results that will be displayed after an action is sent
     */
    sealed class Result {

        // Deletion just started
        object DeletingStarted : Result()

        //Space Usage computation just started
        object ComputingStarted : Result()

        // Batch requests to seek user's consent
        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) : Result()

        // Freeable Space computed 
        data class SpaceComputed(val info: SpaceUsage) : Result()

        // Items deleted
        data class ItemsDeleted(val info: SpaceUsage) : Result()

        // Items not deleted
        object ItemsNotDeletedResult : Result()

        // Error
        data class GenericError(val throwable: Throwable) : Result()

        // Deletion cancelled result
        object DeletionCancelledResult : Result()

        // Share App
        object ShareAppResult : Result()

        // Maybe later
        object MaybeLaterResult : Result()

    }

    /**
     * The one-time side effects that will be triggered
     */
    open class UiEvent(private val description: String) {

        /**
         * Provide a descritption to this event
         */
        fun describe(): String = "Event: $description"

        // Event when raising a request for user's consent
        data class SendDeleteRequests(val requests: List<BatchDeleteRequest>) : UiEvent("Asking user's consents to delete items")

        // Event when the user selects Share app
        object ShareAppSelected : UiEvent("User selected to share the app")

        // User selected to skip this screen
        object MaybeLaterEvent : UiEvent("Maybe later button")

    }

    /**
     * Every screen starts in Idle until the Initialization intent arrives.
     */
    override fun defaultState(): ViewState = ViewState.Idle

    /**
     * Intents not matched here produce no action and so no state change.
     */
    override fun intentToActions(intent: UserIntent, currentViewState: ViewState): Observable<Action> {
        Logger.info(TAG) { intent.describe() }
        return when (intent) {
            is UserIntent.Initialization -> Observable.just(Action.Initialize)
            is UserIntent.StartDeleting -> Observable.just(Action.Cleanup(false))
            is UserIntent.StartDeletingWithConsent -> Observable.just(Action.Cleanup(true))
            is UserIntent.ItemsNotDeleted -> Observable.just(Action.ItemsNotDeletedCallback)
            is UserIntent.DeletionCancelled -> Observable.just(Action.DeletionCancelledByUser)
            is UserIntent.ItemsDeletedCallback -> Observable.just(Action.ItemsDeletedCallback(intent.info))
            is UserIntent.ShareAppTapped -> Observable.just(Action.ShareApp)
            is UserIntent.MaybeLaterTapped -> Observable.just(Action.MaybeLater)
            else -> Observable.empty()
        }
    }

    /**
     * Initialize and Cleanup emit their start result first, and concat keeps it ahead of the slow
     * work, so the progress state shows before blocking calls. subscribeOn moves the whole chain,
     * including the fromCallable work, to the io scheduler.
     */
    override fun executeAction(action: Action): Observable<Result> =
        when (action) {
            is Action.Initialize -> Observable.concat(
                Observable.just(Result.ComputingStarted),
                Observable.fromCallable { spaceSaver.computeDefaultSpaceUsage() }.map {
                    // Nothing to free (zero or negative totalBytes) skips the SpaceComputed step
                    // and goes straight to the deleted result.
                    if (it.totalBytes > 0) {
                        Result.SpaceComputed(it)
                    } else {
                        Result.ItemsDeleted(it)
                    }
                }
            ).subscribeOn(Schedulers.io())
            is Action.Cleanup ->
                Observable.concat(
                    Observable.just(Result.DeletingStarted),
                    Observable.just(action.async)
                    .doOnNext { analytics.trackEvent(Event.FREE_UP_SPACE) }
                    .doOnNext { analytics.trackEvent(Event.FREE_UP_SPACE_STARTED) }
                    .flatMap { async ->
                        if (async) {
                            // One page per defaultASyncDeletePageSize uris, paired by index with
                            // the same-sized page of records from describe(). For example, 4500
                            // uris at 2000 per page give pages of 2000, 2000 and 500, so 3
                            // requests. zip stops at the shorter list, so page counts follow
                            // whichever of uris or records yields fewer pages. chunked throws for
                            // a page size below 1, and that arrives as a stream error.
                            Observable.fromCallable { spaceSaver.collectDeleteBatch() }.map { info ->
                                // One request per page of uris, each with the callback for its items
                                val requests = info.uris.chunked(defaultASyncDeletePageSize)
                                    .zip(info.describe().chunked(defaultASyncDeletePageSize))
                                    .map {
                                        // Each request's callback is built only from the records
                                        // in its own page, so every consent dialog reports just
                                        // its own items.
                                        BatchDeleteRequest(uris = it.first, spaceSaver.createDeleteTask(it.second))
                                    }

                                // Page count picks the popup event: 2 to 5 map to their own event,
                                // 6 or more to the MORE event. Zero or one page tracks nothing,
                                // including an empty uri list.
                                when (requests.size) {
                                    2 -> Event.FREE_UP_SPACE_POPUP_2
                                    3 -> Event.FREE_UP_SPACE_POPUP_3
                                    4 -> Event.FREE_UP_SPACE_POPUP_4
                                    5 -> Event.FREE_UP_SPACE_POPUP_5
                                    0,1 -> null
                                    else -> Event.FREE_UP_SPACE_POPUP_MORE
                                }?.let { analytics.trackEvent(it) }

                                // An empty request list still emits this result. Requests leave as
                                // a one-time UiEvent rather than state, so they are not replayed
                                // with the state.
                                Result.SendDeleteRequests(requests)
                            }
                        } else {
                            // Without consent the source is cleaned in one blocking call, and its
                            // usage becomes the deleted result directly.
                            Observable.fromCallable { spaceSaver.cleanUpSource() }.map { Result.ItemsDeleted(it) }
                        }
                    }
                ).subscribeOn(Schedulers.io())
            is Action.ItemsDeletedCallback -> Observable.just(action.info).map<Result> { Result.ItemsDeleted(it) }.subscribeOn(Schedulers.io())
            is Action.ItemsNotDeletedCallback -> Observable.just(Result.ItemsNotDeletedResult)
            is Action.DeletionCancelledByUser -> Observable.just(Result.DeletionCancelledResult)
            is Action.ShareApp -> {
                // Tracked when actionToResult runs, not when the returned Observable is
                // subscribed.
                analytics.trackEvent(Event.SHARE_APP_FROM_FUS_SCREEN)
                Observable.just(Result.ShareAppResult)
            }
            is Action.MaybeLater -> {
                // Tracked at the same point as the share event, before any subscription.
                analytics.trackEvent(Event.SHARE_APP_SKIP_FUS_SCREEN)
                Observable.just(Result.MaybeLaterResult)
            }
        }

    /**
     * Any error in the chain becomes a GenericError state.
     */
    override fun createErrorResult(throwable: Throwable): Result = Result.GenericError(throwable)

    override fun reduce(result: Result, currentViewState: ViewState): ViewState {
        // Results without a state of their own (share, maybe later, delete requests) keep the
        // current state.
        val newState = when (result) {
            is Result.DeletingStarted -> ViewState.DeletingItems
            is Result.SpaceComputed -> ViewState.SpaceComputed(result.info)
            is Result.ItemsDeleted -> {
                // Completion is only counted when bytes were actually freed. The zero-byte
                // ItemsDeleted from Initialize is therefore not tracked. This runs inside the
                // reducer, so it fires once per ItemsDeleted result.
                if (result.info.totalBytes > 0) { analytics.trackEvent(Event.FREE_UP_SPACE_COMPLETED) }
                ViewState.ItemsDeleted(result.info)
            }
            is Result.ItemsNotDeletedResult -> ViewState.ItemsNotDeletedState
            is Result.DeletionCancelledResult -> ViewState.DeletionCancelledState
            is Result.GenericError -> ViewState.GenericError(result.throwable)
            is Result.ComputingStarted -> ViewState.ComputingFreeableSpace
            else -> currentViewState
        }
        Logger.info(TAG) { newState.describe() }
        return newState
    }

    /**
     * Consent requests, share and maybe-later are one-shot events. Other results defer to the base
     * class, which may return null.
     */
    override fun toEffect(result: Result): UiEvent? {
        val event = when (result) {
            is Result.SendDeleteRequests -> UiEvent.SendDeleteRequests(result.requests)
            is Result.ShareAppResult -> UiEvent.ShareAppSelected
            is Result.MaybeLaterResult -> UiEvent.MaybeLaterEvent
            else -> super.toEffect(result)
        }
        // Only logs when an event exists.
        event?.let { Logger.info(TAG) { it.describe() } }
        return event
    }

    /**
     * Data object to propagate the items to be deleted in multiple requests (one per batch of items)
     */
    data class BatchDeleteInfo(val uris: List<Uri>, private val items: List<Record>) {
        /**
         * Exposes the records so they can be paged in step with uris.
         */
        fun describe(): List<Record> = items
    }

    /**
     * Data object to propagate the items to be deleted in one request (one batch of items)
     */
    data class BatchDeleteRequest(val uris: List<Uri>, private val callback: BundleSupplier<SpaceUsage>) {
        /**
         * Exposes the callback that reports the space usage for this request's page.
         */
        fun describe(): BundleSupplier<SpaceUsage> = callback
    }

}
