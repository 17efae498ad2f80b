/*
 * Declares the signup contract: account and device details go in, and a Completable reports
 * success or failure.
 */
package signup

import io.reactivex.rxjava3.core.Completable

interface SignupService {

    fun signup(
        serverUrl: String,
        userId: String,
        phoneNumber: String,
        password: String,
        platform: String,
        countryA2: String?,
        timezone: String,
        l10n: String,
        manufacturer: String,
        model: String,
        sendActivationCode: Boolean,
        token: String?
    ): Completable

}
