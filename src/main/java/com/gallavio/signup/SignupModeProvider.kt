/*
 * Asynchronously yields, as an RxJava Single, the SignupValidationMode for a server URL, taking a
 * forceRefresh flag.
 */
package com.gallavio.signup

import io.reactivex.rxjava3.core.Single

interface SignupModeProvider {
    fun fetchValidationMode(
        forceRefresh: Boolean,
        serverUrl: String
    ): Single<SignupValidationMode>
}
