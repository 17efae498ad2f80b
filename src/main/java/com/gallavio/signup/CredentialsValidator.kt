/*
 * Single-method contract that turns signup credentials into one asynchronous signup effect.
 */
package com.gallavio.signup

import io.reactivex.rxjava3.core.Single

internal fun interface CredentialsValidator {
    fun validateCredentials(credentials: SignupCredentials): Single<SignupEffect>
}
