/*
 * Watches network, roaming, pause, credential, battery and force signals and reports when a
 * transfer must be interrupted. asMaybe feeds the latest value of each stream through evaluate,
 * which hands them to the companion's isAvailable. The first true result is logged and completes
 * the Maybe, and false results are dropped. Nothing is evaluated until every one of the seven
 * streams has emitted at least once.
 */
package transfer

import com.gallavio.battery.BatteryLevelControllerI
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.transfer.TransferControlStatus
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

class MyConnectionsView(
    private val networkStatus: Observable<NetworkStatus>,
    private val networkConstraint: Observable<NetworkConstraint>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val controlStatus: Observable<TransferControlStatus>,
    private val credentialsCheckPending: Observable<Boolean>,
    private val batteryStatus: Observable<BatteryLevelControllerI.BatteryStatus>,
    private val wasForced: Observable<Boolean>,
    private val logTag: String,
) {
    /**
     * Emits `true` the first time the combined conditions require the transfer to be interrupted.
     */
    fun asMaybe(): Maybe<Boolean> = Observable.combineLatest(
        networkStatus.distinctUntilChanged(),
        networkConstraint.distinctUntilChanged(),
        roamingConstraint.distinctUntilChanged(),
        controlStatus.distinctUntilChanged(),
        credentialsCheckPending.distinctUntilChanged(),
        batteryStatus.distinctUntilChanged(),
        wasForced.distinctUntilChanged(),
        ::evaluate
    )
        .filter { it }
        .doOnNext { AppLogger.debugWith(logTag) { "Interrupt!" } }
        .firstElement()

    /**
     * Matches the seven-argument combiner shape that combineLatest expects and forwards the values
     * in the same order.
     */
    private fun evaluate(
        networkStatus: NetworkStatus,
        networkConstraint: NetworkConstraint,
        roamingConstraint: RoamingConstraint,
        controlStatus: TransferControlStatus,
        credentialsCheckPending: Boolean,
        batteryStatus: BatteryLevelControllerI.BatteryStatus,
        wasForced: Boolean
    ): Boolean {
        return ConditionChecker.isAvailable(
            networkStatus,
            networkConstraint,
            roamingConstraint,
            controlStatus,
            credentialsCheckPending,
            batteryStatus,
            wasForced
        )
    }

    companion object ConditionChecker {
        private fun isLowBattery(batteryStatus: BatteryLevelControllerI.BatteryStatus) =
            BatteryLevelControllerI.BatteryStatus.LOW == batteryStatus

        /**
         * A true result means interrupt: CONNECTED_3G with WIFI_ONLY gives true, while
         * CONNECTED_3G with another constraint, not paused, battery not LOW and no pending check
         * gives false.
         */
        fun isAvailable(
            networkStatus: NetworkStatus,
            networkConstraint: NetworkConstraint,
            roamingConstraint: RoamingConstraint,
            controlStatus: TransferControlStatus,
            credentialsCheckPending: Boolean,
            batteryStatus: BatteryLevelControllerI.BatteryStatus,
            wasForced: Boolean
        ): Boolean {
            // A pending credentials check interrupts regardless of every other signal.
            if (credentialsCheckPending) {
                return true
            }

            // && binds tighter than ||, so each line is one independent reason; LOW battery counts
            // only when not forced, so LOW with wasForced true does not interrupt.
            val interrupt = networkStatus == NetworkStatus.DISCONNECTED ||
                    networkStatus == NetworkStatus.CONNECTED_3G && networkConstraint == NetworkConstraint.WIFI_ONLY ||
                    networkStatus == NetworkStatus.CONNECTED_ROAMING && roamingConstraint == RoamingConstraint.OFF ||
                    controlStatus == TransferControlStatus.Paused ||
                    isLowBattery(batteryStatus) && !wasForced

            return interrupt
        }
    }
}
