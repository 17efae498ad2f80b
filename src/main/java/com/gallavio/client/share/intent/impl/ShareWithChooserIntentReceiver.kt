/*
 * Receives the broadcast built by ShareChooserPendingIntents after a share, maps the carried
 * resource id back to an Event and records it with the analytics monitor. When the tracking flag
 * is set, it also sends the event's normalised label through a client event tracker on an IO
 * thread.
 */
package com.gallavio.client.share.intent.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.util.AppLogger
import com.gallavio.util.RxUtils
import analytics.AnalyticsManager
import app.analytics.EventExtras
import app.network.ProviderFactory
import clientevent.tracking.EventTracker2
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class ShareWithChooserIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An absent extra reads as 0, and a resId that matches no Event is ignored, so neither
        // case tracks anything.
        val eventId = intent.getIntExtra(SHARE_EVENT_EXTRA, 0)
        val sharedEvent = Event.values().firstOrNull { it.resId == eventId }
        if (sharedEvent != null) {
            AnalyticsManager.monitor.track(sharedEvent)
            val shouldTrackSharedApp = intent.getBooleanExtra(TRACK_EVENT_EXTRA, false)
            if (shouldTrackSharedApp) {
                trackEvent(sharedEvent)
            }
        }

    }

    /**
     * onReceive drops the returned Disposable, so the request is never cancelled; any error goes
     * only to the shared error logger.
     */
    private fun trackEvent(event: Event): Disposable {
        return clientEventClient
            .trackEvent2(eventName(event))
            .subscribeOn(Schedulers.io())
            .subscribe(
                { AppLogger.info(TAG) { "Tracked event " + event.name } },
                RxUtils.LOG_ERROR
            )
    }

    private fun eventName(event: Event): String {
        val eventExtras = EventExtras
        return eventExtras.normalizeEventName(
            eventExtras.eventLabel(
                event, Controller.getInstance().configuration.context.resources
            )
        )
    }

    /**
     * Each access builds a new tracker from the default client provider.
     */
    private val clientEventClient: EventTracker2
        get() = EventTracker2(ProviderFactory.getDefaultClientProvider())

    companion object {

        private const val TAG = "ShareWithChooserIntentReceiver"

        internal const val SHARE_EVENT_EXTRA = "SHARE_EVENT_EXTRA"

        internal const val TRACK_EVENT_EXTRA = "TRACK_EVENT_EXTRA"

    }
}
