/*
 * Inputs a signup flow can receive, sealed so that a `when` over them can be exhaustive. Events
 * carrying data (credentials, captcha string, activation code, phone number) are data classes; the
 * rest are singletons.
 */
package com.gallavio.signup

sealed class SignupEvent {
    data class SignupButtonPressedEvent(
        val credentials: SignupCredentials
    ) : SignupEvent()

    object CancelEvent : SignupEvent()

    object RetryEvent : SignupEvent()

    data class ContinueWithCaptchaEvent(
        val captcha: String
    ) : SignupEvent()

    data class ContinueWithActivationCodeEvent(
        val code: String
    ) : SignupEvent()

    object CloseEvent: SignupEvent()

    object BackEvent : SignupEvent()

    data class AutofillPhoneNumberEvent(val phoneNumber: String) : SignupEvent()
}
