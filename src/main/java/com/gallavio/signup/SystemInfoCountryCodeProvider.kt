/*
 * Supplies the server's single country code from system information, either by fetching it
 * reactively or by reading the repository's cache. Both paths treat a null or empty code as
 * absent, so callers get an empty Maybe or Optional rather than a blank string. Whether
 * single-country mode applies at all is answered separately by the customization, and neither code
 * path consults it.
 */
package com.gallavio.signup

import com.gallavio.client.customization.Customization
import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import app.sysinfo2.SystemInformationRepository
import java.util.Optional

/**
 * Implementation of [CountryCodeProvider].
 *
 * Get the single country code from the [SystemInformation] source.
 */
class SystemInfoCountryCodeProvider(
    private val customization: Customization,
    private val systemInformationRepository: SystemInformationRepository,
) : CountryCodeProvider {

    override fun isSingleCountrySupported(): Boolean {
        return customization.isSingleCountryEnabled()
    }

    override fun observeSingleCountryCode(): Maybe<String> {
        // Errors from the repository fetch pass through unchanged, and only a missing or empty
        // code becomes an empty completion.
        return systemInformationRepository.get().flatMapMaybe(SingleCountryCodeMapper)
    }

    override fun getCachedSingleCountryCode(): Optional<String> {
        val systemInfoOptional = systemInformationRepository.findCached()
        return when {
            systemInfoOptional.isPresent -> {
                val code = systemInfoOptional.get().singleCountryCode
                // A cached SystemInformation with a null or empty code is reported the same way as
                // having no cache at all.
                if (code.isNullOrEmpty()) {
                    Optional.empty()
                } else {
                    Optional.of(code)
                }
            }

            else -> {
                Optional.empty()
            }
        }
    }

    /**
     * A stateless singleton, so every call reuses the same mapper instance.
     */
    private object SingleCountryCodeMapper : Function<SystemInformation, MaybeSource<out String>> {
        override fun apply(value: SystemInformation): MaybeSource<out String> {
            val code = value.singleCountryCode
            return if (code.isNullOrEmpty()) {
                Maybe.empty()
            } else {
                Maybe.just(code)
            }
        }
    }
}
