/*
 * Drives the analytics client action with URLs and records what it tracks. The private fake sink
 * keeps only named-event calls. One test checks that the eventname parameter becomes the event
 * name and the remaining parameters become extras. The other checks that a URL without eventname
 * tracks nothing.
 */
package app.clientaction

import app.analytics.ActivityNameResolver
import analytics.Analytics2
import android.app.Activity
import android.content.Context
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tracking.AnalyticsParams

class AnalyticsClientActionTest {

    /**
     * Every method here is a no-op except trackEventName, which appends the name and extras in
     * call order; so the tests observe only named-event tracking.
     */
    private class Events : Analytics2 {
        val named = mutableListOf<Pair<String, AnalyticsParams?>>()
        override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {}
        override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {}
        override fun setAppInfoText(key: AppInfoKey, value: String) {}
        override fun setUserProperty(key: String, value: String) {}
        override fun trackEvent(event: Event) {}
        override fun trackEventWithExtras(event: Event, extras: AnalyticsParams?) {}
        override fun trackEventName(event: String, extras: AnalyticsParams?) { named.add(event to extras) }
        override fun trackCurrentActivity(activity: Activity, extras: AnalyticsParams?) {}
        override fun trackActivityName(activity: Activity, activityName: String, extras: AnalyticsParams?) {}
        override fun trackActivity(activity: Activity, activityName: ActivityName, extras: AnalyticsParams?) {}
    }

    @Test
    fun tracksTheNamedEventWithTheOtherParametersAsExtras() {
        val events = Events()
        // eventname supplies the event name; campaign is the only other parameter and is expected
        // among the extras rather than dropped.
        AnalyticsClientAction("https://localhost/client-action/analytics?eventname=hint_opened&campaign=winter", events).execute()

        assertEquals(1, events.named.size)
        assertEquals("hint_opened", events.named[0].first)
        // The extras must hold exactly campaign, so eventname itself is not repeated in them.
        assertEquals(mapOf("campaign" to "winter"), events.named[0].second!!.customExtras())
    }

    @Test
    fun anActionWithoutEventNameTracksNothing() {
        val events = Events()
        // With no eventname the action must record nothing at all, not an event with an empty or
        // missing name.
        AnalyticsClientAction("https://localhost/client-action/analytics?campaign=winter", events).execute()

        assertTrue(events.named.isEmpty())
    }
}
