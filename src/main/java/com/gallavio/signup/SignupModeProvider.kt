package com.gallavio.signup

import io.reactivex.rxjava3.core.e0_2

/**
 * Takes serverUrl explicitly, so callers can query a server other than the configured one.
 */
interface SignupModeProvider {
    fun fetchValidationMode(
        forceRefresh: Boolean,
        serverUrl: String
    ): e0_2<SignupValidationMode>
}
