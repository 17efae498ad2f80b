/*
 * Adapts the app-level secure-link interface to labels. Each operation accepts a generic ItemId
 * and acts only on a LabelSecureLinkId; any other id gets an empty Maybe or a completed
 * Completable with no call made. Remote work goes through the media and label clients on the io
 * scheduler, and successful results are mirrored into the local Labels store by local id, such as
 * the set id from a new link or the collaborative flag. Expiry durations are milliseconds here and
 * whole minutes for the media client.
 */
package label.securelink

import app.collection.NamedItem
import app.label.LabelRepository
import app.media.MediaApi
import app.securelink.SecureLinkRepository as AppSecureLinkRepository
import app.securelink.ItemId
import app.securelink.SecureLinkPermissions
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.client.source.Labels
import com.gallavio.dal.LabelUsersStore
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SecureLinkRepository(
    private val mediaClient: MediaApi,
    private val labelClient: LabelRepository,
    private val labels: Labels,
    private val serverCaps: ServerCaps,
    private val labelUsersRepository: LabelUsersStore
) : AppSecureLinkRepository {

    /**
     * Creates a link with no password or expiry through createSecureLink, so it emits the share
     * URL and also records the returned set id locally.
     */
    override fun getPassword2(id: ItemId): Maybe<String> {
        return createSecureLink(
            id = id,
            password = null,
            expiresMillis = null,
            expirationDate = null
        )
    }

    /**
     * Emits nothing when the id has no setId; expiry minutes from the server become milliseconds,
     * e.g. 90 minutes gives 5,400,000 ms.
     */
    override fun getPermissions(id: ItemId): Maybe<SecureLinkPermissions> {
        return (id as? LabelSecureLinkId)?.setId
            ?.let { setId ->
                mediaClient.getMediaSetPermissions(setId)
                    .map { permissions ->
                        SecureLinkPermissions(
                            hasPassword = permissions.password,
                            expiresMillis = permissions.expires?.let(::minutesToMillis),
                            expirationDate = permissions.expirationDate
                        )
                    }
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
            }
            ?: Maybe.empty()
    }

    /**
     * Without a setId this completes at once with no server call; expiresMillis is truncated to
     * whole minutes, e.g. 150,000 ms becomes 2.
     */
    override fun setPermissions(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): Completable {
        return (id as? LabelSecureLinkId)?.setId
            ?.let { setId ->
                mediaClient.updateMediaSetShare(
                    setId = setId,
                    password = password,
                    expires = expiresMillis?.let(::millisToMinutes),
                    expirationDate = expirationDate
                )
                    .subscribeOn(Schedulers.io())
            }
            ?: Completable.complete()

    }

    override fun removeShare(id: ItemId): Completable {
        return (id as? LabelSecureLinkId)
            ?.let { labelId ->
                labelClient.removeLabelShare(labelId.labelRemoteId)
                    .doOnComplete {
                        // These local writes run only after the server removal completes, so a
                        // failed removal leaves local state as it was; -1 is written as the
                        // label's set id.
                        labels.setCollaborative(labelId.labelLocalId, false)
                        labels.setLabelSetId(labelId.labelLocalId, -1L)
                    }
                    .subscribeOn(Schedulers.io())
            }
            ?: Completable.complete()
    }

    override fun createSecureLink(
        id: ItemId,
        password: String?,
        expiresMillis: Long?,
        expirationDate: Long?
    ): Maybe<String> {
        return (id as? LabelSecureLinkId)
            ?.let { labelId ->
                mediaClient.createLabelShare(
                    labelId = labelId.labelRemoteId,
                    password = password,
                    expires = expiresMillis?.let(::millisToMinutes),
                    expirationDate = expirationDate
                )
                    .map { response ->
                        labels.setLabelSetId(labelId.labelLocalId, response.setId)

                        // The server's set id is stored against the local label before the URL is
                        // emitted.
                        response.url
                    }
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
            }
            ?: Maybe.empty()
    }

    override fun isSecureLinksEnabled(): Boolean = true

    /**
     * Support is decided by ServerCaps for the secure-links feature; an
     * UnknownSapiVersionException from that check reaches the caller.
     */
    @Throws(UnknownSapiVersionException::class)
    override fun isSapiVersionSupported(): Boolean =
        serverCaps.isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS)

    /**
     * Takes only the first value from isCollaborative, queried with the default origin name, so
     * the Maybe finishes after one answer.
     */
    override fun isShared(id: ItemId): Maybe<Boolean> {
        return (id as? LabelSecureLinkId)?.let {
            labelClient.isCollaborative(it.labelRemoteId, Labels.Origin.DEFAULT.name)
                .firstElement()
                .subscribeOn(Schedulers.io())
        }
            ?: Maybe.empty()
    }

    /**
     * Members come from the local store keyed by the label's local id, read on the io scheduler
     * rather than the caller's thread.
     */
    override fun getMembers(id: ItemId): Maybe<List<NamedItem>> {
        return (id as? LabelSecureLinkId)
            ?.let { labelId ->
                Maybe.fromCallable { fetchLabelUsers(labelId) }
                    .subscribeOn(Schedulers.io())
            }
            ?: Maybe.empty()
    }

    /**
     * The local collaborative flag changes only after the server call completes, keeping it in
     * step with the server on success.
     */
    override fun setCollaborative(id: ItemId, enabled: Boolean): Completable {
        return (id as? LabelSecureLinkId)
            ?.let { labelId ->
                labelClient.setLabelCollaborative(labelId.labelRemoteId, enabled)
                    .doOnComplete { applySecureLinkEnabled(labelId, enabled) }
                    .subscribeOn(Schedulers.io())
            }
            ?: Completable.complete()
    }

    private fun fetchLabelUsers(labelSecureLinkId: LabelSecureLinkId): List<NamedItem> {
        return labelUsersRepository.getUsersByLabelId(labelSecureLinkId.labelLocalId)
    }

    private fun applySecureLinkEnabled(labelId: LabelSecureLinkId, enabled: Boolean) {
        labels.setCollaborative(labelId.labelLocalId, enabled)
    }

    /**
     * TimeUnit truncates millis to minutes and saturates at the Long bounds instead of
     * overflowing.
     */
    private fun minutesToMillis(minutes: Long): Long = TimeUnit.MINUTES.toMillis(minutes)
    private fun millisToMinutes(millis: Long): Long = TimeUnit.MILLISECONDS.toMinutes(millis)
}
