package analytics

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.store.PrefsKeyValueStore
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.constants.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsManagerTest {

    @Test
    fun eventsReachTheProvidersOnlyWhileAnalyticsIsEnabled() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AnalyticsManager.initialize(context, listOf(AnalyticsProvider.Firebase), PrefsKeyValueStore(context), 1, false)

        AnalyticsManager.monitor.trackEvent(Event.LOGIN)
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size)

        AnalyticsManager.preferences.setAnalyticsEnabled(false)
        AnalyticsManager.monitor.track(Event.LOGIN)
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size)
    }
}
