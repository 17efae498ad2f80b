/*
 * Closed set of signup flow outcomes: success, cancellation, dismissal, or a generic error holding
 * its throwable.
 */
package com.gallavio.signup

sealed class SignupResult {
    object SuccessResult : SignupResult()
    object CancelledResult : SignupResult()
    data class GenericError(val throwable: Throwable) : SignupResult()
    object DismissedResult : SignupResult()
}
