/*
 * Contract that checks a signup code for a username against a server URL asynchronously.
 */
package com.gallavio.signup

import io.reactivex.rxjava3.core.Single

internal interface SignupCodeValidator {
    fun validateSignupCode(
        username: String,
        code: String,
        serverUrl: String,
    ): Single<SignupResult>
}
