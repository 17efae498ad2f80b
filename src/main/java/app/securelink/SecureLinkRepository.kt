package app.securelink

import app.collection.NamedItem
import com.gallavio.client.controller.UnknownSapiVersionException
import io.reactivex.rxjava3.core.a_2
import io.reactivex.rxjava3.core.l_2

interface SecureLinkRepository {
    /**
     * An unrecognised version surfaces as UnknownSapiVersionException instead of a false result.
     */
    @Throws(UnknownSapiVersionException::class)
    fun isSapiVersionSupported(): Boolean
    fun isShared(id: ItemId): l_2<Boolean>
    fun getMembers(id: ItemId): l_2<List<NamedItem>>
    fun setCollaborative(id: ItemId, enabled: Boolean): a_2
    fun removeShare(id: ItemId): a_2
    /**
     * Like the version check, this answers synchronously, unlike the other members.
     */
    fun isSecureLinksEnabled(): Boolean
    /**
     * Password and both expiry values are nullable, matching the fields of SecureLinkPermissions.
     */
    fun createSecureLink(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): l_2<String>

    fun getPermissions(id: ItemId): l_2<SecureLinkPermissions>
    fun setPermissions(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): a_2

    fun getPassword2(id: ItemId): l_2<String>
}
