/*
 * Fans each Analytics2 call out to a list of providers plus a debug logger. Every reporting call
 * passes through each, which reads both preference flags at call time, so switching them applies
 * from the next event; only initialize bypasses the flags.
 */
package monitoring

import analytics.Analytics2
import analytics.AnalyticsPreferences
import android.app.Activity
import android.content.Context
import app.analytics.ActivityNameResolver
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import tracking.AnalyticsParams

/**
 * Reports to every provider while the user leaves analytics enabled, and to the debug logger
 * while debug mode is on.
 */
class CompositeAnalyticsProvider(
    private val providers: List<Analytics2>,
    private val debugAnalytics: Analytics2,
    private val preferences: AnalyticsPreferences
) : Analytics2 {

    /**
     * The two checks are independent. With analytics off and debug mode on, only debugAnalytics is
     * told. With both on, the providers are told first, in list order, and then the debug logger.
     */
    private fun each(report: (Analytics2) -> Unit) {
        if (preferences.isAnalyticsEnabled()) {
            providers.forEach(report)
        }
        if (preferences.isDebugMode()) {
            report(debugAnalytics)
        }
    }

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        // Every provider is initialized whatever the preferences say, so reports can start as soon
        // as a flag is switched on without another initialization.
        providers.forEach { it.initialize(appContext, activityResolver) }
        debugAnalytics.initialize(appContext, activityResolver)
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) = each { it.setAppInfo(key, value) }

    override fun setAppInfoText(key: AppInfoKey, value: String) = each { it.setAppInfoText(key, value) }

    override fun setUserProperty(key: String, value: String) = each { it.setUserProperty(key, value) }

    override fun trackEvent(event: Event) = each { it.trackEvent(event) }

    /**
     * extras may be null and is passed to each target as given.
     */
    override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) =
        each { it.trackEventWithExtras(event, extras) }

    override fun trackEventName(event: String, extras: AnalyticsParams?) =
        each { it.trackEventName(event, extras) }

    override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) =
        each { it.trackCurrentActivity(activity, extras) }

    override fun trackActivityName(activity: Activity, activityName: String, extras: AnalyticsParams?) =
        each { it.trackActivityName(activity, activityName, extras) }

    override fun trackActivity(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?) =
        each { it.trackActivity(activity, activityName, extras) }
}
