/*
 * Builds one view-state stream for a transfer screen. It turns transfer events, pending-item
 * snapshots, network, pause, battery, credential and forced-status inputs into four derived
 * streams: the current item, an overall status, progress and a pending count. These four are
 * merged with optional view intents. Every value passes through the intent handler on the io
 * scheduler and is folded into a TransferState, then turned into the view type V by the supplied
 * converter. The status stream holds most of the logic: fourteen boolean and enum inputs are
 * combined and reduced by a fixed priority cascade to a single TransferStatus.
 */
package com.gallavio.transfer

import com.gallavio.battery.BatteryLevelControllerI
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.util.Combiner
import com.gallavio.util.DownloadProgress
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import transfer.IntentHandler
import transfer.ItemHolder
import transfer.ItemMapper
import transfer.ItemResult
import transfer.StateSource
import transfer.TransferPendingInfo
import transfer.TransferableItem
import transfer.ViewState

/**
 * The holder's getItem() value serves as the "no item" sentinel and is compared with equals in
 * several streams, so it must return an equal value on every call.
 */
abstract class TransferViewModel<T : TransferableItem, R : ItemResult, V : ViewState>(
    private val itemInfoFactory: ItemHolder<T>,
    private val transferItemInfoFactory: ItemMapper<T, R>,

    private val transferEvents: Observable<TransferEvent<T>>,
    private val transferPendingInfo: Observable<TransferPendingInfo<T>>,

    private val networkStatus: Observable<NetworkStatus>,
    private val networkConstraint: Observable<NetworkConstraint>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val transferControlStatus: Observable<TransferControlStatus>,
    private val credentialsCheckPending: Observable<Boolean>,
    private val batteryStatus: Observable<BatteryLevelControllerI.BatteryStatus>,
    private val forcedStatus: Observable<Boolean>,
    private val isSubscriptionEnabled: () -> Boolean,
    private val viewModelOutputConverter: (TransferState<R>) -> V,
    private val transferViewIntents: Observable<TransferViewIntent>?,
    private val transferActionProcessor: IntentHandler
) : StateSource<V> {

    /**
     * Reducer for scan over transfer events: START, PROGRESS and VALIDATING set true and END sets
     * false. Any other event type keeps the previous value, so START followed by another type
     * stays true.
     */
    private fun nextRunningState(running: Boolean, event: TransferEvent<T>): Boolean {
        if (event.type == TransferEvent.Type.START ||
            event.type == TransferEvent.Type.PROGRESS ||
            event.type == TransferEvent.Type.VALIDATING) {
            return true
        } else if (event.type == TransferEvent.Type.END) {
            return false
        }
        return running
    }

    /**
     * An item counts only if it is non-null and not equal to the sentinel from the item holder.
     */
    private fun isValidItem(itemInfo: T?): Boolean =
        itemInfo != null && itemInfo != itemInfoFactory.getItem()

    /**
     * This stream has no startWithItem, so the combined status stream stays silent until the first
     * pending snapshot arrives.
     */
    private fun isPending(): Observable<Boolean> = transferPendingInfo.map { isValidItem(it.firstItemInfo) }.distinctUntilChanged()
    // Indicates whether there are items in pending state,
    // detected from a snapshot of pending items holding a valid next item.

    private fun isRunning(): Observable<Boolean> = transferEvents.scan(false, this::nextRunningState)
        .distinctUntilChanged()
        .debounce { if (!it) Observable.timer(1, TimeUnit.SECONDS) else Observable.empty() }
        .startWithItem(false).distinctUntilChanged()
    // Indicates whether an item is currently being transferred.
    // The value is a simple transformation from the transfer event stream,
    // with only 3 states:
    //     1. START, PROGRESS, VALIDATING -> Running
    //     2. END -> Stopped/Idle
    //     3. First event is initial state -> Stopped/Idle
    // The Stopped state is debounced by one second.

    private fun pendingItemStream(): Observable<T> = transferPendingInfo.flatMap { Observable.just(it.firstItemInfo) }
        .startWithItem(itemInfoFactory.getItem()).distinctUntilChanged()
    // Filtered stream mapping the full Pending Information to just the pending item.
    //     1. First event is initial state -> Initial Item

    private fun runningItemInfo(): Observable<T> = transferEvents
        .map { event -> if (event.type == TransferEvent.Type.END) itemInfoFactory.getItem() else event.itemInfo }
        .startWithItem(itemInfoFactory.getItem()).distinctUntilChanged()
    // Filtered stream mapping the full Event information to just the current item.
    //     1. First event is initial state -> Initial Item
    //     2. END -> Initial Item

    private fun transferItemStream() = Observable
        .combineLatest(pendingItemStream(), runningItemInfo()) { pendingItem, runningItem ->
            if (runningItem == itemInfoFactory.getItem()) pendingItem else runningItem
        }.distinctUntilChanged()
            .flatMap { transferItemInfoFactory.map(it) }
    // Combines both pending item and running item.

    private fun transferMessages() = transferEvents.filter { it.type == TransferEvent.Type.PROGRESS }
        .filter { it.progress != null }
        .map { it.progress!! }
        .distinctUntilChanged()

    private fun networkStatusStream(): Observable<NetworkStatus> = networkStatus.distinctUntilChanged()
    private fun networkConstraintStream(): Observable<NetworkConstraint> = networkConstraint.distinctUntilChanged()
    private fun roamingConstraintStream(): Observable<RoamingConstraint> = roamingConstraint.distinctUntilChanged()
    /**
     * Only the Paused control status maps to true; every other control status reads as not paused.
     */
    private fun pausedStream(): Observable<Boolean> = transferControlStatus.map { it == TransferControlStatus.Paused }.distinctUntilChanged()
    private fun credentialsCheckPendingStream(): Observable<Boolean> = credentialsCheckPending.distinctUntilChanged()
    /**
     * Only LOW counts; this value reaches computeTransferStatus as isAutoPaused.
     */
    private fun lowBatteryStream(): Observable<Boolean> = batteryStatus.map { BatteryLevelControllerI.BatteryStatus.LOW == it }.distinctUntilChanged()
    private fun forcedStream(): Observable<Boolean> = forcedStatus.distinctUntilChanged()
    /**
     * True only while the latest event is VALIDATING, so a PROGRESS event clears it even though
     * running stays true. The false seed lets it join the status combination before any event.
     */
    private fun isValidatingStream(): Observable<Boolean> = transferEvents.map { it.type == TransferEvent.Type.VALIDATING }.startWithItem(false).distinctUntilChanged()

    /**
     * This flag and the three below it are seeded with false, but the combined status still waits
     * for isPending, which has no seed.
     */
    private fun hasFailedItemsStream(): Observable<Boolean> =
        transferPendingInfo
            .map(TransferPendingInfo<T>::hasFailedItems)
            .startWithItem(false).distinctUntilChanged()

    private fun hasBlockedItemsStream(): Observable<Boolean> =
        transferPendingInfo
            .map(TransferPendingInfo<T>::hasBlockedItems)
            .startWithItem(false).distinctUntilChanged()

    private fun hasTermsAndConditionsStream(): Observable<Boolean> =
        transferPendingInfo
            .map(TransferPendingInfo<T>::hasTermsAndConditionNotAcceptedItems)
            .startWithItem(false).distinctUntilChanged()

    private fun hasMandatoryEmailNotSetStream(): Observable<Boolean> =
        transferPendingInfo
            .map(TransferPendingInfo<T>::hasMandatoryEmailNotSetItems)
            .startWithItem(false).distinctUntilChanged()


    /**
     * Unseeded and deduplicated; reduceState's Int branch is written for these counts, and zero
     * there also clears the item.
     */
    private fun pendingCountStream(): Observable<Int> = transferPendingInfo.map(TransferPendingInfo<T>::itemsCount).distinctUntilChanged()

    /**
     * The list order must match the Combiner lambda's parameter order, because values are matched
     * by position. No status is emitted until every one of the fourteen inputs has emitted at
     * least once. Failed is held for five seconds and dropped if another status arrives first,
     * while other statuses pass at once. For example, Failed followed two seconds later by Running
     * yields only Running.
     */
    private fun transferStatusStream() = Observable.combineLatest(
        listOf(
            isPending(),
            isRunning(),
            isValidatingStream(),
            networkStatusStream(),
            networkConstraintStream(),
            roamingConstraintStream(),
            hasFailedItemsStream(),
            hasBlockedItemsStream(),
            hasTermsAndConditionsStream(),
            hasMandatoryEmailNotSetStream(),
            pausedStream(),
            credentialsCheckPendingStream(),
            lowBatteryStream(),
            forcedStream()
        ),
        Combiner.of {
                // Parameters are bound by position, so lowBatteryStream's value arrives here as
                // isAutoPaused.
                pending: Boolean,
                running: Boolean,
                validating: Boolean,
                networkStatus: NetworkStatus,
                networkConstraint: NetworkConstraint,
                roamingConstraint: RoamingConstraint,
                hasFailedItems: Boolean,
                hasBlockedItems: Boolean,
                hasTermsAndConditions: Boolean,
                hasMandatoryEmailNotSet: Boolean,
                paused: Boolean,
                credentialsCheckPending: Boolean,
                isAutoPaused: Boolean,
                isForced: Boolean ->
            computeTransferStatus(
                pending,
                running,
                validating,
                networkStatus,
                networkConstraint,
                roamingConstraint,
                hasFailedItems,
                hasBlockedItems,
                hasTermsAndConditions,
                hasMandatoryEmailNotSet,
                paused,
                credentialsCheckPending,
                isAutoPaused,
                isForced
            )
        },
        Flowable.bufferSize())
    .distinctUntilChanged()
    .debounce { if (it == TransferStatus.Failed) Observable.timer(5, TimeUnit.SECONDS) else Observable.empty() }

    /**
     * A null intents source becomes an empty stream, so the merge still runs on the other streams.
     */
    private fun viewIntents(): Observable<TransferViewIntent> = transferViewIntents ?: Observable.empty()

    /**
     * The merged values have mixed types, and reduceState dispatches on their runtime type. Each
     * call builds fresh chains, so each subscription to observeState subscribes transferEvents
     * four separate times (running, running item, messages, validating).
     */
    private fun allStreams(): List<Observable<*>> = listOf(viewIntents(), transferItemStream(), transferStatusStream(), transferMessages(), pendingCountStream())

    /**
     * Formats every input as one "name: value" line after a leading newline; it is used only for
     * the trace log.
     */
    private fun describeState(
        pending: Boolean,
        running: Boolean,
        validating: Boolean,
        networkStatus: NetworkStatus,
        networkConstraint: NetworkConstraint,
        roamingConstraint: RoamingConstraint,
        hasFailedItems: Boolean,
        hasBlockedItems: Boolean,
        hasTermsAndConditionNotAcceptedItems: Boolean,
        hasMandatoryEmailNotSetItems: Boolean,
        isPaused: Boolean,
        credentialsCheckPending: Boolean,
        isAutoPaused: Boolean,
        isForced: Boolean
    ) = "\n" +
        "pending: $pending \n" +
        "running: $running \n" +
        "validating: $validating \n" +
        "networkStatus: $networkStatus\n" +
        "networkConstraint: $networkConstraint\n" +
        "roamingConstraint: $roamingConstraint\n" +
        "hasFailedItems: $hasFailedItems\n" +
        "hasBlockedItems: $hasBlockedItems\n" +
        "hasTermsAndConditionNotAcceptedItems: $hasTermsAndConditionNotAcceptedItems\n" +
        "hasMandatoryEmailNotSetItems: $hasMandatoryEmailNotSetItems\n" +
        "isPaused: $isPaused\n" +
        "credentialsCheckPending: $credentialsCheckPending\n" +
        "isAutoPaused: $isAutoPaused\n" +
        "isForced: $isForced"

    /**
     * A priority cascade in which the first matching branch wins. For example, with pending true,
     * not running, WIFI_ONLY, CONNECTED_3G and no pause, the result is NeedWifi. With running true
     * and the same inputs it is Running, because the running check comes before the wifi check.
     */
    private fun computeTransferStatus(
        pending: Boolean,
        running: Boolean,
        validating: Boolean,
        networkStatus: NetworkStatus,
        networkConstraint: NetworkConstraint,
        roamingConstraint: RoamingConstraint,
        hasFailedItems: Boolean,
        hasBlockedItems: Boolean,
        hasTermsAndConditionNotAcceptedItems: Boolean,
        hasMandatoryEmailNotSetItems: Boolean,
        isPaused: Boolean,
        credentialsCheckPending: Boolean,
        isAutoPaused: Boolean,
        isForced: Boolean
    ): TransferStatus {

        // Auto-pause applies only when not forced. It is consulted in the running, wifi and final
        // branches, but not in the NoConnection or Roaming branches.
        fun isAutoPausedNotForced() = isAutoPaused && !isForced

        // Logs the full input set for each combination before the status is decided.
        Logger.traceWith("TransferViewModel") {
            describeState(
                pending,
                running,
                validating,
                networkStatus,
                networkConstraint,
                roamingConstraint,
                hasFailedItems,
                hasBlockedItems,
                hasTermsAndConditionNotAcceptedItems,
                hasMandatoryEmailNotSetItems,
                isPaused,
                credentialsCheckPending,
                isAutoPaused,
                isForced
            )
        }

        // A pending credentials check overrides every other input. With pending items it reports
        // Failed, which the stream then debounces by five seconds; otherwise it reports Idle.
        return if (credentialsCheckPending) {
            if (pending) TransferStatus.Failed else TransferStatus.Idle
        } else if (hasTermsAndConditionNotAcceptedItems) {
            TransferStatus.TermsAndConditionsNotAccepted
        } else if (hasMandatoryEmailNotSetItems) {
            TransferStatus.MandatoryEmailNotSet
        } else if (!pending) {
            if (hasFailedItems) TransferStatus.Failed else TransferStatus.Idle
        } else {
            // When disconnected, only a manual pause overrides NoConnection; running and
            // auto-pause are not consulted.
            if (networkStatus == NetworkStatus.DISCONNECTED) {
                if (isPaused) TransferStatus.Paused else TransferStatus.NoConnection
            } else if (running) {
                if (isPaused) {
                    TransferStatus.Paused
                } else if (isAutoPausedNotForced()) {
                    TransferStatus.AutoPaused
                } else if (validating) {
                    TransferStatus.Validating
                } else {
                    TransferStatus.Running
                }
            } else if (networkConstraint == NetworkConstraint.WIFI_ONLY && (networkStatus == NetworkStatus.CONNECTED_3G || networkStatus == NetworkStatus.CONNECTED_ROAMING) ||
                networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS && (networkStatus == NetworkStatus.CONNECTED_3G || networkStatus == NetworkStatus.CONNECTED_ROAMING)
                    ) {
                // Reached when not running and either wifi constraint meets a 3G or roaming
                // connection. Both constraints are treated the same here.
                if (isPaused) TransferStatus.Paused else if (isAutoPausedNotForced()) TransferStatus.AutoPaused else TransferStatus.NeedWifi
            } else if (roamingConstraint == RoamingConstraint.OFF && networkStatus == NetworkStatus.CONNECTED_ROAMING) {
                // Reached only when the wifi condition above did not match, for example roaming
                // under a constraint that allows mobile data.
                if (isPaused) TransferStatus.Paused else TransferStatus.Roaming
            } else {
                // Blocked items outrank pause and auto-pause in this branch. isSubscriptionEnabled
                // is read at evaluation time and is not a stream, so a change in its value shows
                // only after some other input changes.
                if (hasBlockedItems) {
                    if (isSubscriptionEnabled()) {
                        TransferStatus.NeedStorage
                    } else {
                        TransferStatus.NeedStorageNoUpgrade
                    }
                } else if (isPaused) {
                    TransferStatus.Paused
                } else if (isAutoPausedNotForced()) {
                    TransferStatus.AutoPaused
                } else if (hasFailedItems) {
                    TransferStatus.Failed
                } else {
                    TransferStatus.Pending
                }
            }
        }
    }

    /**
     * A DownloadProgress replaces the progress. A new item is cast to R and resets progress to
     * null. Intents of any other type, such as view intents the handler passes on, leave the state
     * unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reduceState(state: TransferState<R>, intent: Any): TransferState<R> = when (intent) {
        is DownloadProgress -> state.copy(progress = intent)
        is ItemResult -> state.copy(item = intent as R, progress = null)
        is Int -> if (intent == 0) {
            // A count of 0 gives item null, progress null and itemsCount 0. A count of 3 only sets
            // itemsCount to 3.
            state.copy(item = null, progress = null, itemsCount = intent)
        } else {
            state.copy(itemsCount = intent)
        }
        is TransferStatus -> state.copy(status = intent)
        else -> state
    }
    // Folds each processed intent into the state; a pending count of zero also clears the item and its progress.

    override fun observeState(): Observable<V> = Observable.merge(allStreams())
        .observeOn(Schedulers.io())
        .flatMap(transferActionProcessor::handle)
        .scan(TransferState.idle(), ::reduceState)
        .map(viewModelOutputConverter)
        .distinctUntilChanged()

    companion object
}
