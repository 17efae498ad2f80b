/*
 * Adapts the Analytics2 interface to the Swrve SDK. Every event-style call ends in sendEvent,
 * which normalizes the name, logs it and calls SwrveSDK.event. App-info and user-property calls
 * end in sendUserProperty, which calls SwrveSDK.userUpdate. Event, ActivityName and AppInfoKey
 * values, and AppInfoValue values, are first turned into string labels using the app's Resources,
 * and extras are turned into a string map. initialize must run before any other override, because
 * the context and resolver are lateinit.
 */
package analytics.swrve

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import analytics.Analytics2
import tracking.AnalyticsParams
import app.analytics.ActivityNameResolver
import app.analytics.EventExtras
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.util.Logger
import com.swrve.sdk.SwrveSDK

internal class SwrveAnalytics : Analytics2 {
    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    /**
     * Every label lookup below reads resources through this, so each one depends on initialize
     * having run.
     */
    private fun getResources(): Resources = appContext.resources

    private fun sendEvent(name: String, extras: Map<String, String>) {
        val eventName = EventExtras.helper.normalizeEventName(name)
        Logger.debugWith(MODULE) {
            "Event: name=$eventName extras=$extras"
        }
        SwrveSDK.event(eventName, extras)
    }

    private fun sendUserProperty(key: String, value: String) {
        Logger.debugWith(MODULE) { "User property: key=$key value=$value" }
        // Each call sends a map with one entry, so properties reach Swrve one at a time.
        SwrveSDK.userUpdate(mapOf(key to value))
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        setAppInfoText(key, EventExtras.helper.appInfoValueLabel(value, getResources()))
    }

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        sendUserProperty(EventExtras.helper.appInfoKeyLabel(key, getResources()), value)
    }

    override fun setUserProperty(key: String, value: String) {
        sendUserProperty(key, value)
    }

    override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) {
        trackEventName(EventExtras.helper.eventLabel(event, getResources()), extras)
    }

    override fun trackEvent(event: Event) {
        // Passes null extras, which trackEventName hands unchanged to toStringMap.
        trackEventWithExtras(event, null)
    }

    override fun trackEventName(event: String, extras: AnalyticsParams?) {
        sendEvent(
            event,
            EventExtras.helper.toStringMap(extras, getResources())
        )
    }

    override fun trackActivityName(
        activity: Activity,
        activityName: String,
        extras: AnalyticsParams?
    ) {
        sendEvent(
            activityName,
            EventExtras.helper.toStringMap(extras, getResources())
        )
    }

    override fun trackActivity(
        activity: Activity,
        activityName: ActivityName,
        extras: AnalyticsParams?
    ) {
        val map = EventExtras.helper.toStringMap(extras, getResources())
        sendEvent(
            EventExtras.helper.activityLabel(activityName, getResources()),
            map
        )
    }

    override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) {
        // When the resolver returns null for this activity, nothing is sent.
        activityResolver.resolveName(activity)?.let {
            trackActivityName(activity, it, extras)
        }
    }

    companion object
}

/**
 * Tag given to Logger for every debug line this class writes.
 */
private const val MODULE = "SwrveMonitor"
