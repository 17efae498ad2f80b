/*
 * Implements Analytics2 by showing each tracked call as a long toast instead of sending it
 * anywhere. initialize must run first: it fills the lateinit context and resolver that every other
 * method reads, and earlier calls throw. Each tracking method builds a short text, resolving event
 * and app-info key labels through EventExtras with the context's resources, and hands it to
 * showMessage, which posts it to the main thread. Extras and values passed in never appear in the
 * text.
 */
package app.analytics.toast

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import app.analytics.ActivityNameResolver
import app.analytics.EventExtras
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import analytics.Analytics2
import tracking.AnalyticsParams

class ToastAnalyticsLogger : Analytics2 {

    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver

    /**
     * Looks up the event's resource label, then normalizes it with the same step trackEventName
     * applies to raw names, so both paths show labels in the same form.
     */
    private fun describeEvent(event: Event): String {
        return resolveLabel(EventExtras.eventLabel(event, resources))
    }

    private fun describeAppInfoKey(key: AppInfoKey): String {
        return EventExtras.appInfoKeyLabel(key, resources)
    }

    /**
     * Observing on the Android main thread lets callers on any thread show a toast; every caller
     * here discards the returned Disposable.
     */
    private fun showMessage(message: String): Disposable {
        return Single.just(message)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { m -> Toast.makeText(appContext, m, Toast.LENGTH_LONG).show() }
    }

    private fun resolveLabel(eventLabel: String): String {
        return EventExtras.normalizeEventName(eventLabel)
    }

    /**
     * Read from appContext on each access, so it follows the current configuration and needs
     * initialize to have run.
     */
    private val resources: Resources
        get() = appContext.resources

    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        this.appContext = appContext
        this.activityResolver = activityResolver
    }

    /**
     * When the resolver returns null for the activity, nothing is shown; otherwise the resolved
     * name goes through trackActivityName.
     */
    override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) {
        val activityName = activityResolver.resolveName(activity)
        if (activityName != null)
            trackActivityName(activity, activityName, extras)
    }

    override fun trackActivity(
        activity: Activity,
        activityName: ActivityName,
        extras: AnalyticsParams?
    ) {
        showMessage("Resume activity: ${EventExtras.activityLabel(activityName, resources)}")
    }

    override fun trackActivityName(
        activity: Activity,
        activityName: String,
        extras: AnalyticsParams?
    ) {
        showMessage("Resume activity: $activityName")
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        showMessage("AppInfoKey: ${describeAppInfoKey(key)}")
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        showMessage("AppInfoKey: ${describeAppInfoKey(key)}")
    }

    /**
     * Shows only the property key, with the same prefix as app-info keys.
     */
    override fun setUserProperty(key: String, value: String) {
        showMessage("AppInfoKey: $key")
    }

    override fun trackEvent(event: Event) {
        showMessage("Event: ${describeEvent(event)}")
    }

    override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) {
        showMessage("Event: ${describeEvent(event)}")
    }

    override fun trackEventName(event: String, extras: AnalyticsParams?) {
        showMessage("Event: ${resolveLabel(event)}")
    }
}
