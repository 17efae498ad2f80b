/*
 * Fetches system information, optionally bypassing the cache and targeting a given server URL, and
 * turns its signup validation mode string into a SignupValidationMode. A null string and any
 * string with no matching mode both map to the default, None.
 */
package com.gallavio.signup

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function
import app.sysinfo2.SystemInformationRepository

/**
 * Implementation of [SignupModeProvider] that reads the signup validation mode
 * from the [SystemInformation] source.
 *
 * If the mode value is missing or unknown, returns [SignupValidationMode.getDefault].
 */
class SystemInfoValidationModeProvider(
    private val systemInformationRepository: SystemInformationRepository,
) : SignupModeProvider {

    /**
     * Repository errors are not caught here and reach the subscriber as failures.
     */
    override fun fetchValidationMode(forceRefresh: Boolean, serverUrl: String): Single<SignupValidationMode> {
        return systemInformationRepository.get(
            forceRefresh = forceRefresh,
            customServerUrl = serverUrl,
        ).flatMap(ValidationModeMapper)
    }

    private object ValidationModeMapper : Function<SystemInformation, SingleSource<out SignupValidationMode>> {
        override fun apply(value: SystemInformation): SingleSource<out SignupValidationMode> {
            // For example, "captcha_sms" gives CaptchaSms, while "SMS" gives None because fromMode
            // compares strings case-sensitively, and null gives None.
            return value.signupValidationMode?.let { modeString ->
                Single.just(SignupValidationMode.fromMode(modeString))
            } ?: Single.just(SignupValidationMode.getDefault())
        }
    }
}
