/*
 * Submits signup credentials with an optional token, emitting one SignupRequestResult outcome.
 */
package com.gallavio.signup

import io.reactivex.rxjava3.core.Single

internal interface SignupService {
    fun signup(
        credentials: SignupCredentials,
        token: String?,
        sendActivationCode: Boolean
    ): Single<SignupRequestResult>
}
