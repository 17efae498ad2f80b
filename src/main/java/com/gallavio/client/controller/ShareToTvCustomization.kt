/*
 * Status check for the share-to-TV feature. It returns the ShareToTvEnabled remote-config boolean.
 * When the read throws any Throwable, the error is recorded to Crashlytics and logged under TAG,
 * and the local default from RemoteConfigDefaults is returned instead.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ShareToTvCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
): StatusCheck {
    companion object {
        private const val ERROR_MESSAGE = "Failed to read remote configuration"
        private const val TAG = "ShareToTvCustomization"
    }

    override fun isSatisfied(): Boolean {
        return  try {
            remoteConfig.getBoolean(RemoteConfigKey.ShareToTvEnabled.key)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            Logger.errorWithCause(TAG, {ERROR_MESSAGE}, t)
            remoteConfigDefault.isShareToTvEnabled()
        }
    }
}
