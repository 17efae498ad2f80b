/*
 * Reads the skip-welcome-screen flag from remote config, falling back to the local default when
 * the read throws.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SkipWelcomeScreenCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults, private val remoteConfig: RemoteConfig
) {
    /**
     * Evaluated once per instance on first access, so later remote config changes do not reach
     * this instance; any Throwable is reported to Crashlytics and logged before the fallback.
     */
    private val skipWelcomeScreen: Boolean by lazy {
        try {
            remoteConfig.getBoolean(RemoteConfigKey.SkipWelcomeScreen.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Logger.errorWithCause(TAG, { "Failed to read remote configuration" }, e)
            remoteConfigDefault.shouldSkipWelcomeScreen()
        }
    }

    val isSkipWelcomeScreenEnabled: Boolean
        get() = skipWelcomeScreen

    companion object {
        private const val TAG = "SkipWelcomeScreenCustomization"
    }
}
