/*
 * Reads whether taking a photo is enabled from remote config, using the local default when the
 * read throws.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class TakePhotoCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults, private val remoteConfig: RemoteConfig
) {

    /**
     * Lazy, so the value is fetched once per instance and then fixed; failures go to Crashlytics
     * and the log before falling back.
     */
    private val takePhotoEnabled: Boolean by lazy {
        try {
            remoteConfig.getBoolean(RemoteConfigKey.TakePhotoEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Logger.errorWithCause(TAG, { "Failed to read remote configuration" }, e)
            remoteConfigDefault.isTakePhotoEnabled()
        }
    }

    val isTakePhotoEnabled: Boolean
        get() = takePhotoEnabled

    companion object {
        private const val TAG = "TakePhotoCustomization"
    }
}
