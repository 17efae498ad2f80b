package app.tracking

import analytics.Analytics2
import com.gallavio.util.StringUtil
import tracking.AnalyticsParams

/**
 * Tracks the event that an analytics client action names in its "eventname" query parameter,
 * with the other query parameters as the event's extras. An action without an event name tracks
 * nothing.
 */
object ClientActionTracker {

    private const val EVENT_NAME_KEY = "eventname"

    @JvmStatic
    fun trackClientAction(monitor: Analytics2, action: String) {
        val params = StringUtil.parseQueryParams(action)
        val eventName = params[EVENT_NAME_KEY] ?: return
        val extras = AnalyticsParams()
        params.filterKeys { it != EVENT_NAME_KEY }.forEach { (key, value) -> extras.putCustomExtra(key, value) }
        monitor.trackEventName(eventName, extras)
    }
}
