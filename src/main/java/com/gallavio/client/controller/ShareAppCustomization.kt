/*
 * Condition check for the share-app feature. It returns the ShareApp remote-config boolean. If the
 * read throws any Throwable, the error is recorded to Crashlytics and logged under TAG with a
 * fixed message, and the local default from RemoteConfigDefaults is returned instead.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ShareAppCustomization (
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
): ConditionCheck {
    companion object {
        private const val ERROR_MESSAGE = "Failed to read remote configuration"
        private const val TAG = "ShareAppCustomization"
    }
    override fun check() : Boolean {
        return try {
            remoteConfig.getBoolean(RemoteConfigKey.ShareApp.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, {ERROR_MESSAGE}, t)
            remoteConfigDefault.isShareAppEnabled()
        }
    }
}
