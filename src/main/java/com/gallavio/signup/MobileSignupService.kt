/*
 * Submits a signup request through the mobile signup client and folds the outcome into a
 * SignupRequestResult. Device details are read from the provider on each call, and the request
 * runs on the io scheduler. A completion without a value becomes Success. Failures go through the
 * private mapper object: known server codes become specific results and everything else becomes
 * GenericError.
 */
package com.gallavio.signup

import app.dialog.DeviceInfo
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.functions.Function
import signup.SignupService as MobileSignupClient

internal class MobileSignupService(
    private val mobileSignupClient: MobileSignupClient,
    private val deviceInfoProvider: () -> DeviceInfo
) : SignupService {

    override fun signup(
        credentials: SignupCredentials,
        token: String?,
        sendActivationCode: Boolean
    ): Single<SignupRequestResult> {
        // The provider is invoked when signup is called, not when the Single is subscribed, so the
        // device fields reflect that moment.
        val deviceInfo = deviceInfoProvider()
        // Arguments are positional, so their order must match the client's parameter list;
        // credentials.username is deliberately passed in two consecutive positions.
        return mobileSignupClient.signup(
            credentials.serverUrl,
            credentials.username,
            credentials.username,
            credentials.password,
            deviceInfo.platform,
            credentials.countryA2,
            deviceInfo.timezone,
            deviceInfo.language,
            deviceInfo.manufacturer,
            deviceInfo.model,
            sendActivationCode,
            token
        ).subscribeOn(Schedulers.io())
            .onErrorReturn(SignupErrorMapper)
            .defaultIfEmpty(SignupRequestResult.Success)
    }

    /**
     * A stateless singleton used as the onErrorReturn function, so mapped errors reach subscribers
     * as success values.
     */
    private object SignupErrorMapper: Function<Throwable, SignupRequestResult> {
        override fun apply(t: Throwable): SignupRequestResult = mapError(t)

        private fun mapError(error: Throwable): SignupRequestResult {
            return when (error) {
                is SAPIException -> {
                    // Two codes, PRO-1106 and PRO-1128, both map to UsernameTaken; any unlisted
                    // code falls to GenericError carrying the original exception.
                    when (error.code) {
                        "PRO-1106" -> SignupRequestResult.UsernameTaken
                        "PRO-1113" -> SignupRequestResult.EmailTaken
                        "PRO-1115" -> SignupRequestResult.ServiceUnavailable
                        "PRO-1126" -> SignupRequestResult.InvalidInput
                        "PRO-1128" -> SignupRequestResult.UsernameTaken
                        "COM-1017" -> SignupRequestResult.NeedsVerification
                        else -> SignupRequestResult.GenericError(error)
                    }
                }
                else -> SignupRequestResult.GenericError(error)
            }

        }
    }
}
