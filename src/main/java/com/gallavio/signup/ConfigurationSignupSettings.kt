/*
 * Implements SignupSettings by reading the sync URL from the given Configuration, while the
 * default username and password are fixed getters.
 */
package com.gallavio.signup

import com.gallavio.client.configuration.Configuration

class ConfigurationSignupSettings(
    private val configuration: Configuration
): SignupSettings {
    override val defaultUsername: String
        get() = ""

    override val defaultPassword: String
        get() = ""

    override val syncUrl: String
        get() = configuration.syncUrl
}
