/*
 * Forwards app analytics to Firebase Analytics by turning events, screen names and user properties
 * into names and Bundles through EventExtras, then logging or setting them on a FirebaseAnalytics
 * instance. Typed inputs (Event, ActivityName, AppInfoKey, AppInfoValue) are first converted to
 * text labels using the app's Resources, and then routed into the string-based paths. As a result,
 * every event ends in sendEvent and every property ends in sendUserProperty. initialize must run
 * before any other call, because both the Firebase instance and Resources are read from the stored
 * appContext.
 */
package analytics2

import app.analytics.ActivityNameResolver
import app.analytics.EventExtras
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import com.google.firebase.analytics.FirebaseAnalytics
import analytics.Analytics2
import tracking.AnalyticsParams

/**
 * Analytics reporter that sends events to Firebase Analytics.
 */
class AnalyticsReporter : Analytics2 {

    /**
     * Looked up on every access rather than cached, from the Context given to initialize. It
     * serves events and properties that are not tied to an Activity.
     */
    private val firebase: FirebaseAnalytics
        get() = FirebaseAnalytics.getInstance(appContext)

    /**
     * Screen events are logged through an instance obtained from the Activity itself instead of
     * from appContext.
     */
    private fun firebaseFor(activity: Activity): FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    /**
     * Both lateinit fields are set only by initialize, and reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    override fun trackEventName(event: String, extras: AnalyticsParams?) {
        val bundle = EventExtras.toBundle(extras, resources)
        sendEvent(firebase, event, bundle)
    }

    override fun trackActivityName(activity: Activity, activityName: String, extras: AnalyticsParams?) {
        val bundle = EventExtras.toBundle(extras, resources)
        sendEvent(firebaseFor(activity), activityName, bundle)
    }

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    override fun trackEvent(event: Event) {
        trackEventWithExtras(event, null)
    }

    override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) {
        // The Event becomes its label via resources, and that label is the event name that
        // sendEvent later normalizes and sends.
        trackEventName(EventExtras.eventLabel(event, resources), extras)
    }

    override fun trackActivity(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?) {
        val bundle = EventExtras.toBundle(extras, resources)
        sendEvent(firebaseFor(activity), EventExtras.activityLabel(activityName, resources), bundle)
    }

    override fun setUserProperty(key: String, value: String) {
        sendUserProperty(firebase, key, value)
    }

    override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) {
        // When the resolver returns null for this activity, nothing is logged at all.
        activityResolver.resolveName(activity)?.let { trackActivityName(activity, it, extras) }
    }

    private fun sendUserProperty(firebase: FirebaseAnalytics, key: String, value: String) {
        AppLogger.debugWith("FirebaseMonitor") { "User property: key=$key value=${value}" }
        firebase.setUserProperty(key, value)
    }

    private val resources: Resources
        get() = appContext.resources

    /**
     * The name is normalized before both the debug log and logEvent, so the log shows exactly the
     * name Firebase receives.
     */
    private fun sendEvent(firebase: FirebaseAnalytics, name: String, extras: Bundle) {
        val eventName = EventExtras.normalizeEventName(name)
        AppLogger.debugWith("FirebaseMonitor") { "Event: name=$eventName extras=${StringUtil.bundleToString(extras)}" }
        firebase.logEvent(eventName, extras)
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        // App-info entries are stored as user properties whose key is the label resolved from
        // resources.
        sendUserProperty(firebase, EventExtras.appInfoKeyLabel(key, resources), value)
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        // Converts the value to its text label and reuses setAppInfoText, so both app-info paths
        // share the same key handling.
        setAppInfoText(key, EventExtras.appInfoValueLabel(value, resources))
    }

    companion object
}
