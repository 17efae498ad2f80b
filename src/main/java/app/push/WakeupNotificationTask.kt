/*
 * Runnable that records a wakeup-notification analytics event, then has the wakeup handler
 * singleton show its notification.
 */
package app.push

import analytics.AnalyticsManager
import com.gallavio.analytics.constants.Event

class WakeupNotificationTask : Runnable {

    override fun run() {
        AnalyticsManager.monitor.trackEvent(Event.WAKEUP_NOTIFICATION)
        WakeupPushNotificationHandler.getInstance().showNotification()
    }
}
