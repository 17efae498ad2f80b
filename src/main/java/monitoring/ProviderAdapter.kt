package monitoring

import analytics.Analytics2
import analytics.swrve.SwrveAnalytics
import analytics2.AnalyticsReporter
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.monitor.facebook.FacebookMonitor

/**
 * Gives the Analytics2 that reports to a provider. AppsFlyer has none: its SDK is started on its
 * own by the application and takes no app events, so it gets none here.
 */
class ProviderAdapter {

    fun adapt(provider: AnalyticsProvider): Analytics2? = when (provider) {
        AnalyticsProvider.Firebase -> AnalyticsReporter()
        AnalyticsProvider.Swrve -> SwrveAnalytics()
        AnalyticsProvider.Facebook -> FacebookMonitor()
        AnalyticsProvider.AppsFlyer -> null
    }
}
