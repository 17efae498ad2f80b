/*
 * Carries a link's password flag and two expiry values, either of which may be null.
 */
package app.securelink

data class SecureLinkPermissions(
    val hasPassword: Boolean,
    val expiresMillis: Long?,
    val expirationDate: Long?
)
