/*
 * Declares activating a phone number with a password on a server.
 */
package data.profile

import io.reactivex.rxjava3.core.Completable

interface PhoneActivationRepository {
    fun activate(
        phoneNumber: String,
        password: String,
        serverUrl: String
    ): Completable
}
