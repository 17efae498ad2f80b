/*
 * Exposes whether certificate transparency checking is on, read once from remote config.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CertificateTransparencyCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
) {

    val certificateTransparencyEnabled by lazy {
        // Any throwable from remote config is reported to Crashlytics and logged, and the value
        // falls back to the default. Because the result is cached by lazy, a failed read is never
        // retried.
        try {
            remoteConfig.getBoolean(RemoteConfigKey.CertificateTransparencyEnabled.key)
        } catch (throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
            Logger.errorWithCause(
                "CertificateTransparencyCustomization", { "Failed to read remote configuration" },
                throwable
            )
            remoteConfigDefault.isCertificateTransparencyEnabled()
        }
    }
}
