/*
 * Holds the tuning values for collage feature discovery. CollageNotifier reads them to pick the
 * silent period, the upload burst it requires and the delay it passes to the trigger.
 */
package com.gallavio.collage

import java.util.concurrent.TimeUnit

data class CollageFeatureDiscoveryOptions(
    val silentPeriodDefaultMillis: Long,
    val silentPeriodDeferredMillis: Long,
    val minItemsCount: Int,
    val maxItemsTimeframeMillis: Long,
    val notificationDelayMillis: Long
) {
    companion object {
        /**
         * Defaults: a 3-day silent period after a creation and 6 days otherwise, five uploads
         * within 2 hours, and a 30-minute delay.
         */
        @JvmStatic
        fun createDefault() = CollageFeatureDiscoveryOptions(
            silentPeriodDefaultMillis = TimeUnit.DAYS.toMillis(3),
            silentPeriodDeferredMillis = TimeUnit.DAYS.toMillis(6),
            minItemsCount = 5,
            maxItemsTimeframeMillis = TimeUnit.HOURS.toMillis(2),
            notificationDelayMillis = TimeUnit.MINUTES.toMillis(30)
        )
    }
}
