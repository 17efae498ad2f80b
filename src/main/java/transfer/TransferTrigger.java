/*
 * Watches network, constraint, roaming, queue, pause, credential and battery streams and calls the
 * starter when the latest combination says a transfer may begin. An optional delay stream can also
 * force a start when it yields true while items are pending, after flushing the queue. Both paths
 * are merged, throttled and delivered on the Android main thread, where startTransfer calls the
 * starter for each true value. When no item fits the current network, a wakeup on the other
 * connection type is scheduled.
 */
package transfer;

import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class TransferTrigger {
    private final Observable<NetworkStatus> networkStatusFlow;
    private final Observable<NetworkConstraint> networkConstraintFlow;
    private final Observable<RoamingConstraint> roamingConstraintFlow;
    /**
     * Optional; when null, createDelayFlow contributes nothing.
     */
    private final Observable<Long> delayFlow;
    private final TransferQueue<? extends PendingItem> queue;
    private final Startable starter;
    private final WakeupScheduler wakeupScheduler;
    private final Observable<TransferControlStatus> transferControlFlow;
    private final Observable<Boolean> credentialsPendingFlow;
    private final Observable<BatteryStatus> batteryStatusFlow;
    private final Observable<Boolean> batteryOkFlow;
    private final String logTag;

    public TransferTrigger(Observable<NetworkStatus> networkStatusFlow,
                           Observable<NetworkConstraint> networkConstraintFlow,
                           Observable<RoamingConstraint> roamingConstraintFlow,
                           TransferQueue<? extends PendingItem> queue,
                           Startable starter,
                           WakeupScheduler wakeupScheduler,
                           Observable<TransferControlStatus> transferControlFlow,
                           Observable<Boolean> credentialsPendingFlow,
                           Observable<BatteryStatus> batteryStatusFlow,
                           Observable<Boolean> batteryOkFlow,
                           Observable<Long> delayFlow,
                           String logTag) {

        this.networkStatusFlow = networkStatusFlow;
        this.networkConstraintFlow = networkConstraintFlow;
        this.roamingConstraintFlow = roamingConstraintFlow;
        this.queue = queue;
        this.starter = starter;
        this.wakeupScheduler = wakeupScheduler;
        this.transferControlFlow = transferControlFlow;
        this.credentialsPendingFlow = credentialsPendingFlow;
        this.batteryStatusFlow = batteryStatusFlow;
        this.batteryOkFlow = batteryOkFlow;
        this.delayFlow = delayFlow;
        this.logTag = logTag;
    }

    private Observable<Boolean> createTriggerFlow() {
        return Observable.merge(combineConditions(), createDelayFlow());
    }

    /**
     * combineLatest emits only after each of the nine sources has emitted at least once, then
     * again on any change. All but the queue count and change streams drop repeated equal values,
     * so only real changes recompute shouldStart.
     */
    private Observable<Boolean> combineConditions() {
        return Observable.combineLatest(
                networkStatusFlow.distinctUntilChanged(),
                networkConstraintFlow.distinctUntilChanged(),
                roamingConstraintFlow.distinctUntilChanged(),
                queue.getCount(),
                transferControlFlow.distinctUntilChanged(),
                credentialsPendingFlow.distinctUntilChanged(),
                batteryStatusFlow.distinctUntilChanged(),
                batteryOkFlow.distinctUntilChanged(),
                queue.observeChanges(),
                this::shouldStart);
    }

    private static String startingMessage() {
        return "Starting transfer";
    }

    private void startTransfer(Boolean shouldStart) throws Throwable {
        if (shouldStart) {
            Logger.info(logTag, () -> startingMessage());
            starter.start();
        }
    }

    private boolean hasPendingItems(Boolean ignored) throws Throwable {
        return queue.hasPending();
    }

    private void reloadQueue(Boolean ignored) throws Throwable {
        queue.flush();
    }

    private static String noPendingMessage() {
        return "There are no pending transfers";
    }

    private static String credentialsPendingMessage() {
        return "Credentials check pending";
    }

    private static String roamingBlockedMessage() {
        return "Transfer blocked due to roaming constraint";
    }

    private static String batteryLowMessage() {
        return "Battery is low, transfer paused";
    }

    private static String noNextItemMessage() {
        return "There is no next item given the current network status and constraint";
    }

    private static String wakeupMessage(NetworkStatus newStatus, NetworkStatus networkStatus) {
        return "Scheduling network wakeup with status: " + newStatus + " (current status is " + networkStatus + ")";
    }

    /**
     * Emits true only when RxUtils.isIncreasing yields true and the queue still has pending items;
     * the queue is flushed before the value reaches startTransfer, so this path bypasses every
     * check in shouldStart.
     */
    private Observable<Boolean> createDelayFlow() {
        if (delayFlow != null) {
            return RxUtils.isIncreasing(delayFlow.distinctUntilChanged())
                    .filter(RxUtils.isTrue)
                    .filter(this::hasPendingItems)
                    .doOnNext(this::reloadQueue);
        } else return Observable.empty();
    }

    /**
     * Checks run in a fixed order and the first match decides: an empty queue or pending
     * credentials always blocks; an item that is ready to run starts even when paused,
     * roaming-blocked or on low battery; otherwise pause, roaming with roaming OFF, and low
     * battery without batteryOk each block. The last argument only forces a re-evaluation.
     */
    private boolean shouldStart(
            NetworkStatus networkStatus,
            NetworkConstraint networkConstraint,
            RoamingConstraint roamingConstraint,
            Integer queueCount,
            TransferControlStatus transferControlStatus,
            Boolean credentialsPending,
            BatteryStatus batteryStatus,
            Boolean batteryOk,
            Object ignored
    ) {
        if (queueCount == 0) {
            Logger.info(logTag, () -> noPendingMessage());
            return false;

        } else if (credentialsPending) {
            Logger.info(logTag, () -> credentialsPendingMessage());
            return false;

        } else {
            // A fresh selector is built on each evaluation so the choice uses the status and
            // constraint passed in.
            TransferSelector<? extends PendingItem> selector = TransferSelector.create(queue);
            PendingItem nextItem = selector.selectNext(networkStatus, networkConstraint);

            if (nextItem != null && nextItem.isReadyToRun()) {
                return true;

            } else if (nextItem != null
                    && transferControlStatus == TransferControlStatus.Paused) {
                return false;

            } else if (roamingConstraint == RoamingConstraint.OFF
                    && networkStatus == NetworkStatus.CONNECTED_ROAMING) {

                Logger.info(logTag, () -> roamingBlockedMessage());
                return false;

            } else if (batteryStatus == BatteryStatus.LOW && !batteryOk) {

                Logger.info(logTag, () -> batteryLowMessage());
                return false;

            } else if (nextItem == null) {

                // Reached when nothing fits the current network; this side effect runs inside the
                // combiner, so it repeats on each such evaluation.
                Logger.info(logTag, () -> noNextItemMessage());

                // Wake up on the other kind of connection
                NetworkStatus newStatus = NetworkStatus.CONNECTED_3G.equals(networkStatus)
                        ? NetworkStatus.CONNECTED_WIFI
                        : NetworkStatus.CONNECTED_3G;

                // Example: on CONNECTED_3G the wakeup asks for CONNECTED_WIFI; on WiFi, roaming or
                // any other status it asks for CONNECTED_3G.
                Logger.info(logTag, () -> wakeupMessage(newStatus, networkStatus));
                wakeupScheduler.scheduleWakeup(newStatus);
                return false;

            } else {
                // An item exists, isn't ready and nothing else blocked it: start unless its
                // storage-full flag is set.
                return !nextItem.isStorageFull();
            }
        }
    }

    /**
     * throttleLast keeps only the latest decision in each 200 ms window, so a burst of changes
     * triggers at most one start per window; an error ends the subscription after RxUtils.logError
     * handles it.
     */
    public Disposable startMonitoring() {
        return createTriggerFlow()
                .throttleLast(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::startTransfer, RxUtils.logError);
    }
}
