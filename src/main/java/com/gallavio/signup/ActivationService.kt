/*
 * Validates a signup activation code by calling the repository's activate2 on the io scheduler and
 * turning the outcome into a SignupResult. A completion without a value becomes SuccessResult, and
 * errors are translated by the private mapper object. As long as the mapper itself does not throw,
 * the returned Single carries failures as values rather than as error signals.
 */
package com.gallavio.signup

import data.profile.ActivationRepository
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.functions.Function

internal class ActivationService(
    private val activateUserClient: ActivationRepository
): SignupCodeValidator {
    override fun validateSignupCode(
        username: String,
        code: String,
        serverUrl: String
    ): Single<SignupResult> {
        // An empty code returns DismissedResult without calling the repository.
        if (code.isEmpty()) {
            return Single.just(SignupResult.DismissedResult)
        } else {
            // Nothing runs until the caller subscribes; the repository call then runs on an io
            // thread.
            return activateUserClient.activate2(username, code, serverUrl)
                .subscribeOn(Schedulers.io())
                .onErrorReturn(ActivationErrorMapper)
                .defaultIfEmpty(SignupResult.SuccessResult)
        }
    }

    /**
     * A stateless singleton shared by every ActivationService, handed directly to onErrorReturn,
     * which calls apply with the upstream error.
     */
    private object ActivationErrorMapper: Function<Throwable, SignupResult> {
        override fun apply(t: Throwable): SignupResult = mapError(t)

        private fun mapError(error: Throwable): SignupResult {
            return when (error) {
                is SAPIException -> {
                    // Either of these two codes yields CancelledResult. Other SAPIException codes
                    // and non-SAPI throwables become GenericError holding the throwable.
                    if (error.code == "PRO-1144" || error.code == "PRO-1143") {
                        SignupResult.CancelledResult
                    } else {
                        SignupResult.GenericError(error)
                    }
                }
                else -> SignupResult.GenericError(error)
            }

        }

    }
}
