/*
 * Sends screen views and analytics events to Facebook App Events through `AppEventsLogger`,
 * implementing `Analytics2`. `initialize` must run before any other call, because the context and
 * the activity resolver are `lateinit` and `resources` reads the context. Each tracked screen is
 * logged with a new logger built from its activity. Named events go through one shared logger that
 * is created from the application context on first use. Event labels, screen labels and extras are
 * turned into names and `Bundle`s by `EventExtras.helper` with those resources. App info and user
 * properties are resolved to strings but never reach Facebook, while a few events also log
 * standard `fb_` events.
 */
package com.gallavio.analytics.monitor.facebook

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import app.analytics.ActivityNameResolver
import app.analytics.EventExtras
import com.facebook.appevents.AppEventsLogger
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import analytics.Analytics2
import tracking.AnalyticsParams

/**
 * Facebook [Analytics2] implementation
 */
open class FacebookMonitor : Analytics2 {

    /**
     * Set only by `initialize`; reading it earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    /**
     * Kotlin's default `lazy` is synchronized, so one logger is built on first access and reused
     * afterwards. `appContext` must already be set at that point.
     */
    private val facebookAppEvents: Lazy<AppEventsLogger> = lazy {
        AppEventsLogger.newLogger(appContext)
    }

    /**
     * Builds a fresh logger tied to the given activity on every call. Because the function is
     * `open`, a subclass can return a different logger.
     */
    open fun loggerFor(activity: Activity): AppEventsLogger =
        AppEventsLogger.newLogger(activity)

    /**
     * All event logging goes through this accessor. A subclass that overrides it changes the
     * logger used for events but not the one used for screens.
     */
    open fun getFacebookAppEvents(): AppEventsLogger = facebookAppEvents.value

    private fun setUserProperty(
        facebook: AppEventsLogger,
        key: String,
        value: String
    ) {
        // User properties are not sent to Facebook
    }

    /**
     * Looked up from `appContext` on every access, so it fails before `initialize` has run.
     */
    private val resources: Resources
        get() = appContext.resources

    /**
     * Normalizes the name before both the debug log line and the Facebook call, so both show the
     * same name.
     */
    private fun logEvent(
        facebook: AppEventsLogger,
        name: String,
        extra: Bundle
    ) {
        val eventName = EventExtras.helper.normalizeEventName(name)
        AppLogger.debugWith(TAG) { eventLogMessage(eventName, extra) }
        facebook.logEvent(eventName, extra)
    }

    private fun eventLogMessage(eventName: String, extra: Bundle): String =
        "Event: name=$eventName extras=${StringUtil.bundleToString(extra)}"

    /**
     * Same as `logEvent`, but also passes `value` as Facebook's value-to-sum, which is used for
     * amounts such as prices.
     */
    private fun logEventWithValue(
        facebook: AppEventsLogger,
        name: String,
        value: Double,
        extra: Bundle
    ) {
        val eventName = EventExtras.helper.normalizeEventName(name)
        AppLogger.debugWith(TAG) { eventWithValueLogMessage(eventName, value, extra) }

        facebook.logEvent(eventName, value, extra);
    }

    private fun eventWithValueLogMessage(eventName: String, value: Double, extra: Bundle): String =
        "Event: name=$eventName valueToSum=$value extras=${StringUtil.bundleToString(extra)}"

    /**
     * Must be the first call on this monitor, since every tracking method reads what it stores.
     */
    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    /**
     * Turns the enum value into its resource label, then goes through the same path as free text.
     */
    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        setAppInfoText(key, EventExtras.helper.appInfoValueLabel(value, resources))
    }

    /**
     * The key becomes its resource label, but the private `setUserProperty` it calls has an empty
     * body, so nothing is logged.
     */
    override fun setAppInfoText(key: AppInfoKey, value: String) {
        setUserProperty(getFacebookAppEvents(), EventExtras.helper.appInfoKeyLabel(key, resources), value)
    }

    override fun setUserProperty(key: String, value: String) {
        setUserProperty(getFacebookAppEvents(), key, value)
    }

    /**
     * If the resolver returns null for this activity, nothing is tracked.
     */
    override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) {
        activityResolver.resolveName(activity)?.let { activityName ->
            trackActivityName(activity, activityName, extras)
        }
    }

    /**
     * The screen name is the resource label for `activityName`, not the enum constant's name.
     */
    override fun trackActivity(
        activity: Activity, activityName: ActivityName, extras: AnalyticsParams?
    ) {
        val screenName = EventExtras.helper.activityLabel(activityName, resources)
        trackActivityName(activity, screenName, extras)
    }

    /**
     * This method is `final`, so both screen paths end here unchanged. The check below is an
     * exact, case-sensitive string match. It also fires when the activity name is a label from
     * `trackActivity` that happens to equal `ChooseSubscriptionScreen`.
     */
    final override fun trackActivityName(activity: Activity, activityName: String, extras: AnalyticsParams?) {
        val screenExtras = EventExtras.helper.toBundle(extras, resources)
        logEvent(loggerFor(activity), activityName, screenExtras)

        if (activityName == "ChooseSubscriptionScreen") {
            val fbScreenName = "fb_mobile_content_view"
            logEvent(getFacebookAppEvents(), fbScreenName, Bundle.EMPTY)
        }
    }

    /**
     * Tracks the event with no extras.
     */
    override fun trackEvent(event: Event) = trackEventWithExtras(event, null)

    /**
     * Every event is first logged under its label. The `when` then adds a standard Facebook event
     * for signup and for the start or completion of a subscription update.
     */
    final override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) {
        val eventLabel = EventExtras.helper.eventLabel(event, resources)
        trackEventName(eventLabel, extras)
        when (event) {
            Event.AUTHENTICATION_COMPLETED_SIGNUP -> {
                logEvent(getFacebookAppEvents(), "fb_mobile_complete_registration", Bundle.EMPTY)
            }

            Event.SUBSCRIPTION_UPDATE_STARTED -> {
                val eventHelper = EventExtras.helper
                // If the plan price extra is missing, no add-to-cart event is logged. A price of
                // "4.99" is sent as 4.99 and also stored as the string "price".
                eventHelper.getExtraString(extras, ExtraKey.PLAN_PRICE, resources)
                    ?.let { price ->
                        logEventWithValue(
                            getFacebookAppEvents(),
                            "fb_mobile_add_to_cart",
                            price.toDouble(),
                            Bundle().apply {
                                putString("fb_content_type", "Subscription")
                                putString(
                                    "fb_content_id",
                                    eventHelper.getExtraString(
                                        extras, ExtraKey.PLAN_NAME, resources
                                    )
                                )
                                putString(
                                    "fb_currency",
                                    eventHelper.getExtraString(
                                        extras,
                                        ExtraKey.PLAN_CURRENCY,
                                        resources
                                    )
                                )
                                putString("price", price)
                            }
                        )
                    }
            }

            // Mirrors the branch above but logs `fb_mobile_purchase`. With no `PLAN_PRICE` extra,
            // no purchase event is sent.
            Event.SUBSCRIPTION_UPDATE_COMPLETED -> {
                val eventHelper = EventExtras.helper
                eventHelper.getExtraString(extras, ExtraKey.PLAN_PRICE, resources)
                    ?.let { price ->
                        logEventWithValue(
                            getFacebookAppEvents(),
                            "fb_mobile_purchase",
                            price.toDouble(),
                            Bundle().apply {
                                putString("fb_content_type", "Subscription")
                                putString(
                                    "fb_content_id",
                                    eventHelper.getExtraString(
                                        extras,
                                        ExtraKey.PLAN_NAME,
                                        resources
                                    )
                                )
                                putString(
                                    "fb_currency",
                                    eventHelper.getExtraString(
                                        extras,
                                        ExtraKey.PLAN_CURRENCY,
                                        resources
                                    )
                                )
                                putString("price", price)
                            }
                        )
                    }
            }

            else -> {}
        }
    }

    /**
     * Free-text event names are logged through the shared application logger and never through a
     * per-activity one.
     */
    override fun trackEventName(event: String, extras: AnalyticsParams?) {
        val eventExtras = EventExtras.helper.toBundle(extras, resources)
        logEvent(getFacebookAppEvents(), event, eventExtras)
    }

    companion object {
        private const val TAG = "FacebookMonitor"
    }

}
