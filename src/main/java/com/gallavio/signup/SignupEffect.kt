/*
 * Closed set of effects a signup flow can emit; every case is a singleton except GenericError,
 * which carries the failure's throwable.
 */
package com.gallavio.signup

sealed class SignupEffect {
    object OpenCaptchaEffect : SignupEffect()

    object OpenSmsEffect : SignupEffect()

    object CloseEffect : SignupEffect()

    data class GenericError(val throwable: Throwable) : SignupEffect()

    object ShowSuccessEffect : SignupEffect()

    object NoopEffect : SignupEffect()
}
