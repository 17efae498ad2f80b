/*
 * Declares activating a user with a code against a given server.
 */
package data.profile

import io.reactivex.rxjava3.core.Completable

interface ActivationRepository {
    fun activate2(
        username: String,
        code: String,
        serverUrl: String
    ): Completable
}
