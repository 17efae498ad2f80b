/*
 * Maps secure-link operations for media items onto media-client and link-deletion calls. Each item
 * operation first casts the ItemId to MediaItemsSecureLinkId and ends quietly, empty or complete,
 * when the cast or the needed id fails. Expiry goes to the server in minutes and comes back to
 * callers in milliseconds. Client calls are subscribed on the io scheduler, while sharing status,
 * members and collaboration just return empty or complete.
 */
package veldavio

import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.media.model.SaveMediaSetResponse
import app.collection.NamedItem
import app.media.MediaApi
import app.securelink.ItemId
import app.securelink.SecureLinkPermissions
import app.securelink.SecureLinkRepository
import data.dorlevan.MediaSharedLinkRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MediaSharedLinkManager(
    private val mediaClient: MediaApi,
    private val dorleVanClient: MediaSharedLinkRepository,
    private val serverCaps: ServerCaps,
) : SecureLinkRepository {

    /**
     * Delegates to createSecureLink with no password or expiry limits, so the value emitted is a
     * newly created set's URL.
     */
    override fun getPassword2(id: ItemId): Maybe<String> {
        return createSecureLink(id,null, null, null)
    }

    override fun getPermissions(id: ItemId): Maybe<SecureLinkPermissions> {
        val mediaSetId = (id as? MediaItemsSecureLinkId)?.setId ?: return Maybe.empty()
        // Server expiry in minutes becomes milliseconds, e.g. 90 minutes gives 5,400,000; a null
        // expiry stays null.
        return mediaClient.getMediaSetPermissions(mediaSetId)
            .map { SecureLinkPermissions(it.password, it.expires?.let { expires -> minutesToMillis(expires) }, it.expirationDate) }
            .toMaybe()
            .subscribeOn(Schedulers.io())
    }

    override fun setPermissions(id: ItemId, password: String?, expiryMillis: Long?, expirationDateSecs: Long?): Completable {
        val mediaSetId = (id as? MediaItemsSecureLinkId)?.setId ?: return Completable.complete()
        // Milliseconds are truncated to whole minutes, e.g. 150,000 ms becomes 2.
        return mediaClient.updateMediaSetShare(mediaSetId, password, expiryMillis?.let { millisToMinutes(it) }, expirationDateSecs)
            .subscribeOn(Schedulers.io())
    }

    override fun removeShare(id: ItemId): Completable {
        val mediaSetId = (id as? MediaItemsSecureLinkId)?.setId ?: return Completable.complete()
        // Deletes by setId alone, wrapped as a one-element list.
        return dorleVanClient.deleteLinks(listOf(mediaSetId))
            .subscribeOn(Schedulers.io())
    }

    override fun createSecureLink(id: ItemId, password: String?, expiryMillis: Long?, expirationDateSecs: Long?): Maybe<String> {
        // Needs remoteIds rather than setId; the value emitted is the url of the
        // SaveMediaSetResponse.
        val item = id as? MediaItemsSecureLinkId ?: return Maybe.empty()
        val remoteIds = item.remoteIds ?: return Maybe.empty()
        return mediaClient.createMediaSet(remoteIds, item.description, password, expiryMillis?.let { millisToMinutes(it) }, expirationDateSecs)
            .map(SaveMediaSetResponse::url)
            .toMaybe()
            .subscribeOn(Schedulers.io())
    }

    /**
     * Asks the server capabilities for the secure-links feature and may throw
     * UnknownSapiVersionException.
     */
    @Throws(UnknownSapiVersionException::class)
    override fun isSapiVersionSupported() =
        serverCaps.isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS)

    override fun isShared(id: ItemId) = Maybe.empty<Boolean>()

    override fun isSecureLinksEnabled() = false

    override fun getMembers(id: ItemId) = Maybe.empty<List<NamedItem>>()

    override fun setCollaborative(id: ItemId, collaborative: Boolean) = Completable.complete()

    private fun millisToMinutes(millis: Long) = TimeUnit.MILLISECONDS.toMinutes(millis)

    private fun minutesToMillis(minutes: Long) = TimeUnit.MINUTES.toMillis(minutes)
}
