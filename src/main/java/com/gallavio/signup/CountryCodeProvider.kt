package com.gallavio.signup

import io.reactivex.rxjava3.core.Maybe

/**
 * Provider for the server's single country code.
 */
interface CountryCodeProvider {
    /**
     * Returns whether a single country is supported, as set by the customization.
     */
    fun isSingleCountrySupported(): Boolean

    /**
     * Observes the single country code.
     *
     * @return [Maybe] emitting the country code, or completing empty when it is missing or empty.
     */
    fun observeSingleCountryCode(): Maybe<String>

    /**
     * Gets the single country code from the cached system information.
     *
     * @return The country code, or an empty value if it is not available.
     */
    fun getCachedSingleCountryCode(): java.util.Optional<String>
}
