/*
 * Read-only source of a default username and password and the sync server URL.
 */
package com.gallavio.signup

interface SignupSettings {
    val defaultUsername: String
    val defaultPassword: String
    val syncUrl: String
}
