package analytics

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.store.PrefsKeyValueStore
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.constants.Event
import com.gallavio.util.AndroidLogger
import com.gallavio.util.Logger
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
        // the Firebase reporter tells each event it sends at debug level, to logcat (an earlier test
        // in this JVM may have started the app, whose logger writes to its log file too)
        Logger.init(AndroidLogger("ExampleSync"), 2)
        AnalyticsManager.initialize(context, listOf(AnalyticsProvider.Firebase), PrefsKeyValueStore(context), 1, false)

        AnalyticsManager.monitor.trackEvent(Event.LOGIN)
        assertEquals(1, firebaseEvents())

        AnalyticsManager.preferences.setAnalyticsEnabled(false)
        AnalyticsManager.monitor.track(Event.LOGIN)
        assertEquals(1, firebaseEvents())
    }

    private fun firebaseEvents() = ShadowLog.getLogs().count { it.msg.contains("[FirebaseMonitor] Event") }
}
