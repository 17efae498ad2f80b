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

    /**
     * Remote config is read on every access, so changes to the value show up without rebuilding
     * this object.
     */
    override val urlPrefix: String
        get() {
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkUrlPrefix.getKey())
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { urlPrefixErrorMessage() }, e)
                // The default getters do not follow text order: urlPrefix uses getText3,
                // iosBundleId uses getText5 and iosAppStoreId uses getText4.
                remoteConfigDefault.getText3()
            }
        }

    override val iosBundleId: String
        get() {
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkIosBundleId.getKey())
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { bundleIdErrorMessage() }, e)
                remoteConfigDefault.getText5()
            }
        }

    override val iosAppStoreId: String
        get() {
            return try {
                remoteConfig.getString(RemoteConfigKey.DynamicLinkIosAppStoreId.getKey())
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Logger.errorWithCause(TAG, { appStoreIdErrorMessage() }, e)
                remoteConfigDefault.getText4()
            }
        }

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
