/*
 * Decides whether phone autofill is offered during signup from a remote configuration flag, which
 * is read on first use and then cached for the instance's lifetime. If reading the flag throws,
 * the error is recorded to Crashlytics and logged, and the bundled default is used.
 */
package com.gallavio.signup

import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigValues
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class SignupPhoneAutofillCustomization(
    private val remoteConfigDefault: RemoteConfigValues,
    private val remoteConfig: RemoteConfig,
) {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still read the remote
     * value only once. A fallback result is cached just like a remote one.
     */
    private val signupPhoneAutofillEnabled by lazy {
        try {
            remoteConfig.getBoolean(RemoteConfigKey.SignupPhoneAutofillEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.errorWithCause(TAG, { "Failed to read remote configuration" }, e)
            remoteConfigDefault.isSignupPhoneAutofillEnabled()
        }
    }

    fun isSignupPhoneAutofillEnabled(): Boolean = signupPhoneAutofillEnabled

    companion object {
        private const val TAG = "SignupPhoneAutofillCustomization"
    }
}
