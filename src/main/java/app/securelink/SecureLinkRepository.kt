/*
 * Declares the data operations behind secure links: checking support, reading share state and
 * members, toggling collaboration, removing a share, creating links and reading or updating their
 * permissions. Reads return Maybe, so a result may be empty, and writes return Completable.
 */
package app.securelink

import app.collection.NamedItem
import com.gallavio.client.controller.UnknownSapiVersionException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

interface SecureLinkRepository {
    /**
     * Callers must handle UnknownSapiVersionException as well as the Boolean.
     */
    @Throws(UnknownSapiVersionException::class)
    fun isSapiVersionSupported(): Boolean
    fun isShared(id: ItemId): Maybe<Boolean>
    fun getMembers(id: ItemId): Maybe<List<NamedItem>>
    fun setCollaborative(id: ItemId, enabled: Boolean): Completable
    fun removeShare(id: ItemId): Completable
    fun isSecureLinksEnabled(): Boolean
    fun createSecureLink(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): Maybe<String>

    fun getPermissions(id: ItemId): Maybe<SecureLinkPermissions>
    fun setPermissions(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): Completable

    fun getPassword2(id: ItemId): Maybe<String>
}
