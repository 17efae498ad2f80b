/*
 * Holds the values the secure-link screen renders in one immutable data class, so a change means
 * building a new instance, for example with copy.
 */
package app.securelink

import app.collection.NamedItem

data class SecureLinkViewState(
    val isLoading: Boolean,
    val hasCollaboration: Boolean,
    val collaborative: Boolean,
    val members: List<NamedItem>,
    val hasPermissions: Boolean,
    val expirationDate: Long?,
    val password: String?,
    val hasPassword: Boolean
) {
    companion object {
        /**
         * This is a getter, so each access builds a fresh instance with nothing loading, no
         * members, and a null password and expiry.
         */
        val empty: SecureLinkViewState
            get() = SecureLinkViewState(
                isLoading = false,
                hasCollaboration = false,
                collaborative = false,
                members = emptyList(),
                hasPermissions = false,
                expirationDate = null,
                password = null,
                hasPassword = false
            )
    }
}
