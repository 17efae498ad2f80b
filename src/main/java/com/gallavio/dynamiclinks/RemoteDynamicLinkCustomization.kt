/*
 * Reads dynamic-link settings from remote configuration and falls back to local defaults when a
 * read throws. Each property is a getter, so every access performs a fresh remote read instead of
 * using a stored value. A successful read is returned as is, even an empty string, which
 * DynamicLinkHelper treats as missing configuration.
 */
package com.gallavio.dynamiclinks

import com.gallavio.configuration.RemoteConfig
import app.config.RemoteConfigDefaults
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class RemoteDynamicLinkCustomization(
    private val remoteConfigDefault: RemoteConfigDefaults,
    private val remoteConfig: RemoteConfig
) : DynamicLinkCustomization {

    override val urlPrefix: String
        get() {
            // Any Throwable, not only an exception, is recorded to Crashlytics and logged before
            // the default is returned, so a failed read never reaches the caller.
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkUrlPrefix.key)
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { urlPrefixErrorMessage() }, e)
                // Each value falls back to its own default getter.
                remoteConfigDefault.getDynamicLinkUrlPrefix()
            }
        }

    override val iosBundleId: String
        get() {
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkIosBundleId.key)
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { bundleIdErrorMessage() }, e)
                remoteConfigDefault.getDynamicLinkIosBundleId()
            }
        }

    override val iosAppStoreId: String
        get() {
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkIosAppStoreId.key)
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { appStoreIdErrorMessage() }, e)
                remoteConfigDefault.getDynamicLinkIosAppStoreId()
            }
        }

    /**
     * All three messages have the same text, so the logged cause, not the message, shows which key
     * failed.
     */
    private fun urlPrefixErrorMessage(): String =
        "Failed to read remote configuration for dynamic link customization"

    private fun bundleIdErrorMessage(): String =
        "Failed to read remote configuration for dynamic link customization"

    private fun appStoreIdErrorMessage(): String =
        "Failed to read remote configuration for dynamic link customization"

    companion object {
        private const val TAG = "DynamicLinkCustomization"
    }

}
