/*
 * Holds app-wide analytics singletons that initialize builds in one pass. It adapts the given
 * providers, creates the preferences and an activity-name resolver, and combines them into one
 * composite provider with a toast debug logger, which it then starts. Every property is lateinit,
 * so reading one before initialize has run throws.
 */
package analytics

import android.content.Context
import app.analytics.ActivityNameResolver
import app.analytics.toast.ToastAnalyticsLogger
import app.store.KeyValueStorage
import com.gallavio.analytics.AnalyticsProvider
import analytics.Analytics2 as Analytics
import monitoring.CompositeAnalyticsProvider
import monitoring.ProviderAdapter

class AnalyticsManager {
    companion object {

        lateinit var preferences: AnalyticsPreferences

        lateinit var monitor: Analytics

        lateinit var activityResolver: ActivityNameResolver
        fun initialize(
            context: Context,
            providers: List<AnalyticsProvider>,
            userPreferences: KeyValueStorage,
            defaultStatus: Int,
            defaultDebugMode: Boolean
        ) {
            // Providers the adapter maps to null are dropped.
            val adaptedProviders = providers.mapNotNull { ProviderAdapter().adapt(it) }
           activityResolver = ActivityNameResolver(context.applicationContext.resources)
            preferences = AnalyticsPreferences(userPreferences, defaultStatus = defaultStatus, defaultDebugMode = defaultDebugMode)

            monitor =
                    CompositeAnalyticsProvider(
                            providers = adaptedProviders,
                            debugAnalytics = ToastAnalyticsLogger(),
                            preferences = preferences
                    )
            // Runs after all three fields are assigned and receives the application context.
            monitor.start(context.applicationContext, activityResolver)
        }
    }
}
