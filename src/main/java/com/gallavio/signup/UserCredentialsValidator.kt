/*
 * Activates a phone account with the given credentials on the IO scheduler and turns the outcome
 * into the next signup effect. Blank input goes straight to closing, an empty result means nothing
 * to do, and API errors are translated by their code into the next screen to open.
 */
package com.gallavio.signup

import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import data.profile.PhoneActivationRepository

internal class UserCredentialsValidator(
    private val validateUserClient: PhoneActivationRepository
) : CredentialsValidator {

    override fun validateCredentials(credentials: SignupCredentials): Single<SignupEffect> {
        // If either field is empty, the network call is skipped and the flow closes.
        return if (credentials.username.isEmpty() || credentials.password.isEmpty()) {
            Single.just<SignupEffect>(SignupEffect.CloseEffect)
        } else {
            // onErrorReturn makes the result never fail, since every error becomes an effect.
            // defaultIfEmpty turns a source that completes without a value into NoopEffect.
            validateUserClient.activate(credentials.username, credentials.password, credentials.serverUrl).subscribeOn(
                Schedulers.io()
            ).onErrorReturn(ValidationErrorMapper).defaultIfEmpty(SignupEffect.NoopEffect)
        }
    }

    object ValidationErrorMapper : Function<Throwable, SignupEffect> {
        override fun apply(error: Throwable): SignupEffect {
            return if (error is SAPIException) {
                // For example, code PRO-1128 yields OpenSmsEffect, while an unlisted code or a
                // non-SAPI exception yields GenericError carrying the original error.
                when (error.code) {
                    "PRO-1106",
                    "PRO-1128" -> SignupEffect.OpenSmsEffect

                    "PRO-1113" -> SignupEffect.ShowSuccessEffect
                    "PRO-1115" -> SignupEffect.OpenCaptchaEffect
                    else -> SignupEffect.GenericError(error)
                }
            } else {
                SignupEffect.GenericError(error)
            }
        }
    }
}
