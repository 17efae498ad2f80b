/*
 * Reports whether phone autofill is enabled at signup, using a remote configuration flag that is
 * read once on first access and then cached. If the read throws, the exception is recorded to
 * Crashlytics and logged, and the local customization value stands in, so callers always get a
 * boolean.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavio.configuration.RemoteConfig

class SignupPhoneAutofillCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfig
) {
    private val signupPhoneAutofillEnabled: Boolean by lazy {
        runCatching { remoteConfig.getBoolean(RemoteConfigKey.SignupPhoneAutofillEnabled.key) }
            .onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Logger.error("SignupPhoneAutofillCustomization", { "Failed to read remote configuration" }, it)
            }
            .getOrElse { customization.isSignupPhoneAutofillEnabled() }
    }

    fun isSignupPhoneAutofillEnabled(): Boolean = signupPhoneAutofillEnabled
}
