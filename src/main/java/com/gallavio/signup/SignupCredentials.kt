/*
 * Immutable signup form data: username, password, server URL, two country-code selection flags and
 * a nullable countryA2 value.
 */
package com.gallavio.signup

data class SignupCredentials(
    val username: String,
    val password: String,
    val serverUrl: String,
    val countryCodeSelectionVisible: Boolean,
    val countryCodeSelectionEnabled: Boolean,
    val countryA2: String?
)
