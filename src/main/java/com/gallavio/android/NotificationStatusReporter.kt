package com.gallavio.android

import analytics.AnalyticsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * Helper class to report notification status for analytics purposes.
 * It checks if notifications are enabled and reports the status to the AnalyticsManager.
 * It also checks all notification channels if available (API level 28+).
 */
class NotificationStatusReporter {
    /**
     * Sets notification_main_status to granted or denied from the app-wide setting. On API 28 and
     * above it also sets one notification_channel_<id> property per channel. Below API 28, only
     * the main status is reported.
     */
    fun refreshNotificationStatus(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Report notification status
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            AnalyticsManager.monitor.setProperty("notification_main_status", "granted")
        } else {
            AnalyticsManager.monitor.setProperty("notification_main_status", "denied")
        }

        // check all notification channels if available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val channels = notificationManager.notificationChannels
            for (channel in channels) {
                // A channel counts as denied when its importance is none or when notifications are
                // off for the whole app. So app-level denial marks every channel denied.
                if (channel.importance == NotificationManager.IMPORTANCE_NONE
                    || !NotificationManagerCompat.from(context).areNotificationsEnabled()
                ) {
                    AnalyticsManager.monitor.setProperty("notification_channel_${channel.id}", "denied")
                    continue
                } else {
                    AnalyticsManager.monitor.setProperty("notification_channel_${channel.id}", "granted")

                }
            }
        }
    }

    companion object
}
