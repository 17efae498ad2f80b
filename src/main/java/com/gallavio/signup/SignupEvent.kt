package com.gallavio.signup

/**
 * Sealed, so an exhaustive when must handle every event; CancelEvent, CloseEvent and BackEvent
 * stay distinct.
 */
sealed class SignupEvent {
    data class SignupButtonPressed(
        val credentials: SignupCredentials
    ) : SignupEvent()

    object CancelEvent : SignupEvent()

    object RetryEvent : SignupEvent()

    data class ContinueSignupWithCaptcha(
        val captcha: String
    ) : SignupEvent()

    data class ContinueSignupWithActivationCode(
        val code: String
    ) : SignupEvent()

    object CloseEvent: SignupEvent()

    object BackEvent : SignupEvent()

    data class AutofillPhoneNumber(val phoneNumber: String) : SignupEvent()
}
