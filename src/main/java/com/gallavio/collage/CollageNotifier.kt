/*
 * Decides when to schedule a collage discovery notification. Throttled table inserts are combined
 * with the feature-active stream, and each emission passes only if the feature is active, the
 * silent period has elapsed and enough recent uploads exist. A passing emission schedules the
 * notification and stores its time on the main thread. Config holds the shared state, the last
 * notification and last creation timestamps, and recordCreation updates the creation timestamp,
 * which picks the shorter silent period.
 */
package com.gallavio.collage

import com.gallavio.dal.CollageFeatureHookChecker
import com.gallavio.util.NonFatalErrorReporter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class CollageNotifier(
    private val galleryRepository: GalleryRepository,
    private val notificationTrigger: NotificationTrigger,
    private val nonFatalError: NonFatalErrorReporter,
    private val collageFeatureCompat: CollageFeatureHookChecker,
    private val config: Config,
    private val options: CollageFeatureDiscoveryOptions
) {


    fun recordCreation() = run {
        config.setLastCreatedTimestamp(System.currentTimeMillis())
    }

    /**
     * combineLatest emits only after both sources have emitted at least once. An error is reported
     * and ends the subscription, so no later inserts are handled. The caller keeps the returned
     * Disposable to stop observing.
     */
    fun init(): Disposable {
        return Observable.combineLatest(
            galleryRepository.observeThrottledInserts(10, TimeUnit.SECONDS),
            collageFeatureCompat.isCollageFeatureActive()
        ) { _, isFeatureActive -> isFeatureActive }
            .subscribeOn(Schedulers.io())
            .filter { it }
            .filter { !isWithinSilentPeriod() }
            .filter { galleryRepository.hasEnoughItems() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sendNotificationAndRecord() },
                { e -> nonFatalError.recordException(e) }
            )
    }

    /**
     * A creation since the last notification selects silentPeriodDefaultMillis, which is 3 days
     * with the defaults. Otherwise silentPeriodDeferredMillis is used, which is 6 days.
     */
    private fun getSilentPeriodMillis() = if (hasPendingCreation()) {
        options.silentPeriodDefaultMillis
    } else {
        options.silentPeriodDeferredMillis
    }


    private fun GalleryRepository.hasEnoughItems(): Boolean =
        hasItemsWithinTimeframe(options.minItemsCount, options.maxItemsTimeframeMillis)


    /**
     * Example: the last notification was at time T and nothing was created since, so the period is
     * 6 days. At T plus 5 days this returns true and the emission is dropped.
     */
    private fun isWithinSilentPeriod(): Boolean {
        val lastNotificationTimestamp = config.getLastNotificationTimestamp()
        return lastNotificationTimestamp + getSilentPeriodMillis() > System.currentTimeMillis()
    }

    /**
     * Storing the time restarts the silent period. It also makes hasPendingCreation false until
     * recordCreation runs again.
     */
    private fun sendNotificationAndRecord() {
        notificationTrigger.scheduleNotification(options.notificationDelayMillis)
        config.setLastNotificationTimestamp(System.currentTimeMillis())
    }

    private fun hasPendingCreation(): Boolean = config.getLastCreatedTimestamp() >
            config.getLastNotificationTimestamp()

    companion object

    interface GalleryRepository {
        fun observeThrottledInserts(
            intervalDuration: Long,
            unit: TimeUnit
        ): Observable<Unit>

        fun hasItemsWithinTimeframe(
            count: Int,
            timeframeMillis: Long
        ): Boolean
    }

    interface NotificationTrigger {
        fun scheduleNotification(delayMillis: Long)
    }

    interface Config {
        fun getLastNotificationTimestamp(): Long
        fun setLastCreatedTimestamp(value: Long)
        fun setLastNotificationTimestamp(value: Long)
        fun getLastCreatedTimestamp(): Long
    }
}
