/*
 * Runs TransferTrigger once per network status, with one-shot inputs for everything else: Wi-Fi
 * only, roaming off, playing and battery OK. Its queue always hands out one ready item. Each run
 * counts how often the Startable is called and collects the statuses passed to the
 * WakeupScheduler. On Wi-Fi the item must start once with no wake-up; on 3G it must not start, and
 * a wake-up for Wi-Fi must be asked for instead.
 */
package transfer

import android.os.Looper
import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.transfer.TransferControlStatus
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransferTriggerTest {

    /**
     * Only readiness varies; every other flag reads false and every setter is ignored.
     */
    class Item(private val ready: Boolean) : PendingItem {
        override fun setStorageFull(storageFull: Boolean) {}
        override fun isStorageFull() = false
        override fun setTermsNotAccepted(notAccepted: Boolean) {}
        override fun isCompleted() = false
        override fun isReadyToRun() = ready
        override fun isTermsNotAccepted() = false
        override fun setFailed(failed: Boolean) {}
        override fun setEmailNotSet(notSet: Boolean) {}
        override fun isEmailNotSet() = false
    }

    /** One small item: getNext hands it over, the Wi-Fi-only peeks find nothing. */
    class Queue(private val item: Item) : TransferQueue<Item> {
        override fun reset() {}
        override fun isEmpty() = false
        // Changes never complete, as in the app: throttleLast drops the last value on completion
        override fun observeChanges(): Observable<Any> = Observable.just(Any()).concatWith(Observable.never())
        override fun hasPending() = true
        override fun peekLargeItem(): Item? = null
        override fun clearCompleted() {}
        override fun markDone(item: Item) {}
        override fun requeue(item: Item) {}
        override fun getCount(): Observable<Int> = Observable.just(1)
        override fun getNext() = item
        override fun peekAny(): Item? = null
        override fun flush() {}
        override fun isProcessing() = false
    }

    private fun run(status: NetworkStatus, wakeups: MutableList<NetworkStatus>): Int {
        // The Startable lambda increments this counter, so the return value is the number of
        // starts during this run alone.
        var starts = 0
        val trigger = TransferTrigger(
            Observable.just(status), Observable.just(NetworkConstraint.WIFI_ONLY),
            Observable.just(RoamingConstraint.OFF), Queue(Item(ready = true)), Startable { starts++ },
            WakeupScheduler { wakeups.add(it) }, Observable.just(TransferControlStatus.Playing),
            Observable.just(false), Observable.just(BatteryStatus.OK), Observable.just(true), null, "test")
        val monitoring = trigger.startMonitoring()
        // Lets any timed operators fire in real time first, then idle runs what they posted to the
        // main looper.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        // Disposed so that this trigger, whose change stream never ends, stops before the next
        // run.
        monitoring.dispose()
        return starts
    }

    // One test: rxandroid keeps the main-thread scheduler of the first test's looper
    @Test
    fun startsOnWifiAndWaitsForWifiOnMobileData() {
        // Shared by both runs; the first must add nothing, so after the second the list holds only
        // the 3G run's wake-up.
        val wakeups = mutableListOf<NetworkStatus>()
        assertEquals(1, run(NetworkStatus.CONNECTED_WIFI, wakeups))
        assertEquals(emptyList<NetworkStatus>(), wakeups)
        // Under WIFI_ONLY the item is not selectable on 3G: no start, a wake-up on Wi-Fi instead
        assertEquals(0, run(NetworkStatus.CONNECTED_3G, wakeups))
        // The wake-up asks for Wi-Fi, the network that the WIFI_ONLY constraint needs.
        assertEquals(listOf(NetworkStatus.CONNECTED_WIFI), wakeups)
    }
}
