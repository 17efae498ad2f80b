/*
 * Exposes whether the edit-picture JITT should appear after the carousel, read once from remote
 * config.
 */
package com.gallavio.client.controller

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class EditPictureJITTCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
) {

    val isShowEditPictureJITTEnabled by lazy {
        // On any throwable, the error is reported to Crashlytics and logged, and the default flag
        // is used instead. The lazy result is cached, so the remote value is never read again.
        try {
            remoteConfig.getBoolean(RemoteConfigKey.ShowEditPictureJITTAfterCarousel.key)
        } catch (throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
            Logger.errorWithCause(
                "EditPictureJITTCustomization", { "Failed to read remote configuration for edit picture jitt" },
                throwable
            )
            remoteConfigDefault.usePictureEditorJittAfterPromotionCard()
        }
    }
}
