/*
 * A closed set of signup request outcomes; the singleton objects carry no data, and only
 * GenericError keeps the throwable behind an unmapped failure.
 */
package com.gallavio.signup

sealed class SignupRequestResult {
    object Success : SignupRequestResult()
    object UsernameTaken : SignupRequestResult()
    object EmailTaken : SignupRequestResult()
    object ServiceUnavailable : SignupRequestResult()
    object InvalidInput : SignupRequestResult()
    object NeedsVerification : SignupRequestResult()
    data class GenericError(val throwable: Throwable) : SignupRequestResult()
}
