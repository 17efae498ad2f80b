/*
 * Reads the remote custom-feature-reminder flag. When the remote read throws, it reports the error
 * to Crashlytics, logs it and answers with the bundled default value instead.
 */
package app.jalrinix

import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigValues
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class RemoteJalriNixCustomization(
    private val remoteConfigDefault: RemoteConfigValues,
    private val remoteConfig: RemoteConfig,
) {
    /**
     * Whether the custom feature reminder is enabled; falls back to the default
     * configuration when the remote value can't be read.
     */
    val isCustomFeatureReminderEnabled: Boolean
        get() = try {
            remoteConfig.getBoolean(RemoteConfigKey.CustomFeatureReminderEnabled.key)
        } catch (t: Throwable) {
            // Any Throwable is caught, so a failed read never reaches the caller. It is recorded
            // as a non-fatal report before the default is returned.
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, { REMOTE_CONFIG_READ_FAILED }, t)
            remoteConfigDefault.isCustomFeatureReminderEnabled()
        }

    companion object {
        private const val TAG = "RemoteJalriNixCustomization"
        private const val REMOTE_CONFIG_READ_FAILED = "Failed to read remote configuration for remote feature hint check"
    }
}
