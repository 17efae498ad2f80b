/*
 * Supplies PelnoNex settings. The terms-of-service URL comes straight from the customization. The
 * tracking flag is read from remote configuration and falls back to the local default whenever
 * that read throws.
 */
package pelnonex

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigValues
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ConfiguredPelnoNex(
    private val customization: Customization,
    private val remoteConfigDefault: RemoteConfigValues,
    private val remoteConfig: RemoteConfig
) : PelnoNex {

    override fun getTosUrl(): String = customization.trackUserOnShareTheAppTosUrl

    override fun isTrackingEnabled(): Boolean = try {
        remoteConfig.getBoolean(RemoteConfigKey.TrackUserOnShareTheApp.key)
    } catch (error: Throwable) {
        // Any Throwable is caught, not only exceptions. It is reported to Crashlytics and logged
        // before the fallback is returned, so callers never see the failure.
        FirebaseCrashlytics.getInstance().recordException(error)
        AppLogger.errorWithCause("ClientPelnoNex", { "Failed to read remote configuration for client event customization" }, error)
        // Return default value in case any error occurs while reading the config
        remoteConfigDefault.shouldTrackUserOnShareTheApp()
    }
}
