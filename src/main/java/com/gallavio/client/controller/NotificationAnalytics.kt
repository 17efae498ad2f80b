/*
 * Logs analytics for notifications at three moments, each keyed by an Events constant carried
 * inside intents. Showing is logged by trackShownNotification, and only when the notification's
 * channel, or the app's notifications, are enabled. Dismissal goes through a broadcast
 * PendingIntent from createDismissIntent, which the system delivers to onReceive with the
 * dismissed action. Clicks go the other way: attachClickExtras or attachToStackBuilder put the
 * constant on the launch intent, and the opened screen calls trackClickFromIntent, which logs it
 * and removes the extra. All three paths end in trackEvent, which adds the constant's params when
 * it has any.
 */
package com.gallavio.client.controller

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import analytics.AnalyticsManager
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.util.SecureRandomUtils
import analytics.Analytics2
import tracking.AnalyticsParams

/**
 * The monitor supplier is invoked only inside onReceive; the static helpers in the companion use
 * AnalyticsManager.monitor directly instead.
 */
class NotificationAnalytics(private val monitor: () -> Analytics2) :
    BroadcastReceiver() {
    /**
     * The system instantiates broadcast receivers through a no-argument constructor, so this one
     * supplies the shared monitor, read when a broadcast comes (a receiver may be made before the
     * application's onCreate sets it up).
     */
    constructor() : this({ AnalyticsManager.monitor })

    /**
     * Groups the show, open and dismiss events for each card type, as Events does for
     * notifications but without extra params; click holds the OPEN event.
     */
    enum class CardEvents(val show: Event, val click: Event, val dismiss: Event) {
        TV_CARD(Event.CARD_TV_SHOW, Event.CARD_TV_OPEN, Event.CARD_TV_DISMISS),
        CUSTOMER_EXTERNAL_SERVICE_CARD(
            Event.CARD_CUSTOMER_EXTERNAL_SERVICE_SHOW,
            Event.CARD_CUSTOMER_EXTERNAL_SERVICE_OPEN,
            Event.CARD_CUSTOMER_EXTERNAL_SERVICE_DISMISS),
        FAMILY_CARD(Event.CARD_FAMILY_SHOW, Event.CARD_FAMILY_OPEN, Event.CARD_FAMILY_DISMISS),
        FACE_CARD(Event.CARD_FACE_SHOW, Event.CARD_FACE_OPEN, Event.CARD_FACE_DISMISS),
        FREE_UP_STORAGE_CARD(
            Event.CARD_FREE_UP_STORAGE_SHOW,
            Event.CARD_FREE_UP_STORAGE_OPEN,
            Event.CARD_FREE_UP_STORAGE_DISMISS),
        CLOUD_STATUS_CARD(
            Event.CARD_CLOUD_STATUS_SHOW,
            Event.CARD_CLOUD_STATUS_OPEN,
            Event.CARD_CLOUD_STATUS_DISMISS),
        XCLOUD_CARD(Event.CARD_XCLOUD_SHOW, Event.CARD_XCLOUD_OPEN, Event.CARD_XCLOUD_DISMISS),
        MARKETING_FRAMES_CARD(
            Event.CARD_MARKETING_FRAMES_SHOW,
            Event.CARD_MARKETING_FRAMES_OPEN,
            Event.CARD_MARKETING_FRAMES_DISMISS),
        CUSTOM_FEATURE_CARD(
            Event.CARD_CUSTOM_SHOW, Event.CARD_CUSTOM_OPEN, Event.CARD_CUSTOM_DISMISS)
    }

    /**
     * Each constant gives the three events for one notification kind, plus the params sent with
     * every one of them; an empty map means its events are logged with no params. Constants travel
     * through the system inside intent extras as Serializable values and are matched back by name.
     */
    enum class Events(
        val show: Event,
        val click: Event,
        val dismiss: Event,
        val params: Map<ExtraKey, ExtraValue> = emptyMap()
    ) {
        CHANGED_CREDENTIALS(
            Event.NOTIFICATION_CHANGED_CREDENTIALS_SHOW,
            Event.NOTIFICATION_CHANGED_CREDENTIALS_CLICK,
            Event.NOTIFICATION_CHANGED_CREDENTIALS_DISMISS),
        CREATE_FAMILY(
            Event.NOTIFICATION_CREATE_FAMILY_SHOW,
            Event.NOTIFICATION_CREATE_FAMILY_CLICK,
            Event.NOTIFICATION_CREATE_FAMILY_DISMISS),
        NEW_STUFF_IN_FAMILY(
            Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW,
            Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK,
            Event.NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS),
        NEW_MEMBER_IN_FAMILY(
            Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW,
            Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK,
            Event.NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS),
        GRACE_PERIOD(
            Event.NOTIFICATION_GRACE_PERIOD_SHOW,
            Event.NOTIFICATION_GRACE_PERIOD_CLICK,
            Event.NOTIFICATION_GRACE_PERIOD_DISMISS),
        CLOUD_STATUS(
            Event.NOTIFICATION_CLOUD_STATUS_SHOW,
            Event.NOTIFICATION_CLOUD_STATUS_CLICK,
            Event.NOTIFICATION_CLOUD_STATUS_DISMISS),
        MY_CONNECTIONS(
            Event.NOTIFICATION_MY_CONNECTIONS_SHOW,
            Event.NOTIFICATION_MY_CONNECTIONS_CLICK,
            Event.NOTIFICATION_MY_CONNECTIONS_DISMISS),
        /**
         * This and FREE_UP_STORAGE_CRITICAL log the same three events and differ only in the MODE
         * param, so reports tell the two modes apart by that value.
         */
        FREE_UP_STORAGE_NORMAL(
            Event.NOTIFICATION_FREE_UP_STORAGE_SHOW,
            Event.NOTIFICATION_FREE_UP_STORAGE_CLICK,
            Event.NOTIFICATION_FREE_UP_STORAGE_DISMISS,
            mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_NORMAL)),
        FREE_UP_STORAGE_CRITICAL(
            Event.NOTIFICATION_FREE_UP_STORAGE_SHOW,
            Event.NOTIFICATION_FREE_UP_STORAGE_CLICK,
            Event.NOTIFICATION_FREE_UP_STORAGE_DISMISS,
            mapOf(ExtraKey.MODE to ExtraValue.FREE_UP_STORAGE_CRITICAL)),
        NEW_HIGHLIGHT_MULTIPLE(
            Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS),
        NEW_HIGHLIGHT_EVENT(
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS),
        NEW_HIGHLIGHT_EVENT_MOVIE(
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS),
        NEW_HIGHLIGHT_FLASHBACK(
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS),
        NEW_HIGHLIGHT_FLASHBACK_MOVIE(
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS),
        NEW_HIGHLIGHT_UNKNOWN(
            Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW,
            Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK,
            Event.NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS),
        /**
         * The three picture-of-the-day constants share one event set; the ITEM param records which
         * of messages 0, 1 or 2 was used.
         */
        NEW_PIC_OF_THE_DAY_MESSAGE_0(
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_0)),
        NEW_PIC_OF_THE_DAY_MESSAGE_1(
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_1)),
        NEW_PIC_OF_THE_DAY_MESSAGE_2(
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK,
            Event.NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS,
            mapOf(ExtraKey.ITEM to ExtraValue.POTD_TEXT_MSG_2)),
        NEW_ITEMS_IN_LABEL(
            Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW,
            Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK,
            Event.NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS),
        NEW_USERS_IN_LABEL(
            Event.NOTIFICATION_NEW_USERS_IN_LABEL_SHOW,
            Event.NOTIFICATION_NEW_USERS_IN_LABEL_CLICK,
            Event.NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS),
        FACE_CONSENT(
            Event.NOTIFICATION_FACE_CONSENT_SHOW,
            Event.NOTIFICATION_FACE_CONSENT_CLICK,
            Event.NOTIFICATION_FACE_CONSENT_DISMISS),
        EMAIL_VALIDATION(
            Event.NOTIFICATION_EMAIL_VALIDATION_SHOW,
            Event.NOTIFICATION_EMAIL_VALIDATION_CLICK,
            Event.NOTIFICATION_EMAIL_VALIDATION_DISMISS),
        BACKUP_MISSING_PERMISSIONS(
            Event.NOTIFICATION_BACKUP_MISSING_PERMISSIONS_SHOW,
            Event.NOTIFICATION_BACKUP_MISSING_PERMISSIONS_CLICK,
            Event.NOTIFICATION_BACKUP_MISSING_PERMISSIONS_DISMISS),
        TV_PANEL(
            Event.NOTIFICATION_TV_PANEL_SHOW,
            Event.NOTIFICATION_TV_PANEL_CLICK,
            Event.NOTIFICATION_TV_PANEL_DISMISS),
        CUSTOMER_EXTERNAL_SERVICE(
            Event.NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_SHOW,
            Event.NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_CLICK,
            Event.NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_DISMISS),
        MARKETING_FRAMES(
            Event.NOTIFICATION_MARKETING_FRAMES_SHOW,
            Event.NOTIFICATION_MARKETING_FRAMES_CLICK,
            Event.NOTIFICATION_MARKETING_FRAMES_DISMISS),
        PUZZLE(
            Event.NOTIFICATION_PUZZLE_SHOW,
            Event.NOTIFICATION_PUZZLE_CLICK,
            Event.NOTIFICATION_PUZZLE_DISMISS),
        COLLAGE(
            Event.NOTIFICATION_COLLAGE_SHOW,
            Event.NOTIFICATION_COLLAGE_CLICK,
            Event.NOTIFICATION_COLLAGE_DISMISS),
        WAKEUP(
            Event.NOTIFICATION_WAKEUP_SHOW,
            Event.NOTIFICATION_WAKEUP_CLICK,
            Event.NOTIFICATION_WAKEUP_DISMISS),
        CUSTOM_FEATURE(
            Event.NOTIFICATION_CUSTOM_FEATURE_SHOW,
            Event.NOTIFICATION_CUSTOM_FEATURE_CLICK,
            Event.NOTIFICATION_CUSTOM_FEATURE_DISMISS);
    }

    /**
     * Both the Events extra and an action are required; the extra must be an Events constant, as
     * createPendingIntent stores it, for the cast to succeed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra(EXTRA_ANALYTICS_EVENTS) && intent.action != null) {
            val events = intent.getSerializableExtra(EXTRA_ANALYTICS_EVENTS) as Events
            // Only the dismissed action logs anything; any other action reaching this receiver is
            // dropped silently.
            when (intent.action) {
                NOTIFICATION_ACTION_DISMISSED -> {
                    // monitor() is resolved here, at delivery time, rather than when the receiver
                    // was created.
                    trackDismiss(events, monitor())
                }
            }
        }
    }

    companion object {
        /** Tracking logic */
        private fun trackEvent(
            event: Event,
            monitor: Analytics2,
            extraParamsMap: Map<ExtraKey, ExtraValue>
        ) {
            // With no params the bare event is tracked; otherwise each pair is copied into an
            // AnalyticsParams. For example, dismissing FREE_UP_STORAGE_CRITICAL tracks
            // NOTIFICATION_FREE_UP_STORAGE_DISMISS with MODE set to FREE_UP_STORAGE_CRITICAL,
            // while CHANGED_CREDENTIALS tracks its event alone.
            if (extraParamsMap.isEmpty()) {
                monitor.track(event)
            } else {
                val params = AnalyticsParams()
                for ((key, value) in extraParamsMap) {
                    params.put(key, value)
                }
                monitor.track(event, params)
            }
        }

        /**
         * Public so callers holding their own Analytics2 can log a click directly;
         * trackClickFromIntent uses it with the shared monitor.
         */
        fun trackClick(events: NotificationAnalytics.Events, monitor: Analytics2) {
            trackEvent(events.click, monitor, events.params)
        }

        fun trackDismiss(events: NotificationAnalytics.Events, monitor: Analytics2) {
            trackEvent(events.dismiss, monitor, events.params)
        }

        private fun trackShowEvent(events: Events, monitor: Analytics2) {
            trackEvent(events.show, monitor, events.params)
        }

        /**
         * Key for the Events constant on the broadcast intents this receiver gets; clicks use a
         * separate key, so the two paths never read each other's extra.
         */
        private const val EXTRA_ANALYTICS_EVENTS = "EXTRA_ANALYTICS_EVENTS"

        private const val EXTRA_ANALYTICS_FOR_CLICK = "EXTRA_ANALYTICS_FOR_CLICK"
        private const val NOTIFICATION_ACTION_DISMISSED =
            "NOTIFICATION_ACTION_DISMISSED"

        @JvmStatic
        fun trackClickFromIntent(intent: Intent) {
            // intent.extras hands back a copy of the bundle, so removing the key from it changes
            // nothing until replaceExtras writes the copy back. Once the extra is removed, any
            // later call on the same intent finds no key and logs nothing.
            val extras = intent.extras
            if (extras != null && extras.containsKey(EXTRA_ANALYTICS_FOR_CLICK)) {
                val events = intent.getSerializableExtra(EXTRA_ANALYTICS_FOR_CLICK) as Events
                trackClick(events, AnalyticsManager.monitor)
                extras.remove(EXTRA_ANALYTICS_FOR_CLICK)
                intent.replaceExtras(extras)
            }
        }

        private fun createPendingIntent(
            events: Events,
            action: String,
            appContext: Context
        ): PendingIntent {
            // An explicit component, so the broadcast is delivered to this receiver class.
            val analyticsIntent = Intent(appContext, NotificationAnalytics::class.java)
            analyticsIntent.action = action
            analyticsIntent.putExtra(EXTRA_ANALYTICS_EVENTS, events)
            // A random request code makes each PendingIntent distinct. Extras are not part of
            // intent matching, so with a fixed code FLAG_UPDATE_CURRENT would overwrite the Events
            // extra of an earlier, still-posted notification that uses the same action.
            // FLAG_IMMUTABLE keeps the sender from filling in other values when it fires.
            return PendingIntent.getBroadcast(
                appContext,
                SecureRandomUtils.nextRandomInt(),
                analyticsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Firing the result runs onReceive with the dismissed action, which logs events.dismiss
         * with its params.
         */
        @JvmStatic
        fun createDismissIntent(events: Events, appContext: Context): PendingIntent {
            return createPendingIntent(
                events, NOTIFICATION_ACTION_DISMISSED, appContext)
        }

        /**
         * returns true if notifications are enabled for a given [notification], false otherwise.
         */
        private fun areNotificationsEnabled(appContext: Context, notification: Notification): Boolean {
            // From API 26 the check is per channel: a notification without a channel id, a channel
            // that no longer exists, or one set to IMPORTANCE_NONE counts as disabled. Older
            // versions have no channels, so the app-wide setting decides.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = notification.channelId
                if (TextUtils.isEmpty(channelId)) {
                    false
                } else {
                    val channel =
                        (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .getNotificationChannel(channelId)
                    channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
                }
            } else {
                NotificationManagerCompat.from(appContext).areNotificationsEnabled()
            }
        }

        /**
         * Attach to the last Intent in the TaskStackBuilder the information on which analytics event
         * must log the click
         */
        @JvmStatic
        fun attachToStackBuilder(events: Events, stackBuilder: TaskStackBuilder) {
            // The last intent in the builder is the one the click shows on top, so the extra goes
            // where trackClickFromIntent will find it. editIntentAt hands back the builder's own
            // intent, so the change is kept.
            val intent = stackBuilder.editIntentAt(stackBuilder.intentCount - 1)
            if (intent != null) {
                attachClickExtras(events, intent)
            }
        }

        /** Attach to the Intent click extras. */
        @JvmStatic
        fun attachClickExtras(events: Events, intent: Intent) {
            // Stored under the click key; trackClickFromIntent reads it and then removes it.
            intent.putExtra(EXTRA_ANALYTICS_FOR_CLICK, events)
        }

        /** Log the [Events.show] event in Analytics */
        @JvmStatic
        fun trackShownNotification(events: Events, notification: Notification, appContext: Context) {
            // A notification the user cannot see, because its channel or the app is muted, is not
            // counted as shown.
            if (areNotificationsEnabled(appContext, notification)) {
                trackShowEvent(events, AnalyticsManager.monitor)
            }
        }
    }
}
