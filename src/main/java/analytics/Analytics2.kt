/*
 * Declares the calls every analytics destination answers. Ten abstract members carry the work:
 * initialization, app info as an AppInfoValue or as text, user properties, events given as an
 * Event or by name with optional extras, and screens named from the activity, by a string or by an
 * ActivityName. Every member with a body forwards its arguments unchanged to one of those ten, so
 * an implementer writes only the abstract ones and a caller may use any alias.
 */
package analytics

import android.app.Activity
import android.content.Context
import app.analytics.ActivityNameResolver
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import tracking.AnalyticsParams

/**
 * An analytics destination (Firebase, Swrve, Facebook, the debug toast, or all of them through
 * AnalyticsManager.monitor): events, screens, app info and user properties. The methods after
 * the abstract ones are the other names the app's screens report under.
 */
interface Analytics2 {

    fun initialize(appContext: Context, activityResolver: ActivityNameResolver)

    fun setAppInfo(key: AppInfoKey, value: AppInfoValue)

    fun setAppInfoText(key: AppInfoKey, value: String)

    fun setUserProperty(key: String, value: String)

    fun trackEvent(event: Event)

    fun trackEventWithExtras(event: Event, extras: AnalyticsParams?)

    fun trackEventName(event: String, extras: AnalyticsParams?)

    /**
     * Takes no name, unlike trackActivityName and trackActivity, so naming the activity is left to
     * the implementation.
     */
    fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?)

    fun trackActivityName(activity: Activity, activityName: String, extras: AnalyticsParams?)

    fun trackActivity(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?)

    /**
     * Same as initialize; start and initialize can be used in place of each other.
     */
    fun start(appContext: Context, activityResolver: ActivityNameResolver) =
        initialize(appContext, activityResolver)

    /**
     * Returns the receiver itself, so asking any destination for its analytics yields that same
     * object.
     */
    fun getAnalytics(): Analytics2 = this

    /**
     * track, trackSimpleEvent, reportEvent, event, logEvent, trackView and the Event form of
     * trackScreen all end in trackEvent with no extras.
     */
    fun track(event: Event) = trackEvent(event)

    fun trackSimpleEvent(event: Event) = trackEvent(event)

    fun reportEvent(event: Event) = trackEvent(event)

    fun event(event: Event) = trackEvent(event)

    fun logEvent(event: Event) = trackEvent(event)

    fun trackView(event: Event) = trackEvent(event)

    fun trackScreen(event: Event) = trackEvent(event)

    /**
     * track, logEvent and trackEvent are overloaded by arity: with an extras argument they reach
     * trackEventWithExtras, and without it they reach trackEvent.
     */
    fun track(event: Event, extras: AnalyticsParams?) = trackEventWithExtras(event, extras)

    fun trackEventWithParams(event: Event, extras: AnalyticsParams?) = trackEventWithExtras(event, extras)

    fun log(event: Event, extras: AnalyticsParams?) = trackEventWithExtras(event, extras)

    fun logEvent(event: Event, extras: AnalyticsParams?) = trackEventWithExtras(event, extras)

    /**
     * Overload resolution picks the target. A String first argument goes to trackEventName. An
     * Event goes to trackEventWithExtras through the next overload.
     */
    fun trackEvent(event: String, extras: AnalyticsParams?) = trackEventName(event, extras)

    fun trackEvent(event: Event, extras: AnalyticsParams?) = trackEventWithExtras(event, extras)

    /**
     * The Activity-only forms (reportActivity, trackScreen, trackScreenParams) all reach
     * trackCurrentActivity.
     */
    fun reportActivity(activity: Activity, extras: AnalyticsParams?) =
        trackCurrentActivity(activity, extras)

    fun trackScreen(activity: Activity, extras: AnalyticsParams?) =
        trackCurrentActivity(activity, extras)

    fun trackScreenParams(activity: Activity, extras: AnalyticsParams?) =
        trackCurrentActivity(activity, extras)

    /**
     * Despite differing names, trackSession, reportNamedActivity and logScreenView only pick
     * between the string-named and enum-named screen calls.
     */
    fun trackSession(activity: Activity, activityName: String, extras: AnalyticsParams?) =
        trackActivityName(activity, activityName, extras)

    fun reportNamedActivity(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?) =
        trackActivity(activity, activityName, extras)

    fun logScreenView(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?) =
        trackActivity(activity, activityName, extras)

    /**
     * Alias of setUserProperty. App info keys go through setAppInfo or setAppInfoText instead.
     */
    fun setProperty(key: String, value: String) = setUserProperty(key, value)
}
