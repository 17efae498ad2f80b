/*
 * Implements the secure-link repository for folders by passing work to the folder repository. Only
 * ids that are FolderSecureLinkId are acted on; any other id gives an empty Maybe or a completed
 * Completable. Creating a link, updating permissions and the password call all go through
 * saveLinkMaybe, which asks the repository for a password link. Reading permissions fetches the
 * folder's links and maps the first one, and removal deletes them. Repository calls are subscribed
 * on the IO scheduler. Expiry is stored in minutes, so milliseconds are converted down on write
 * and back up on read.
 */
package app.folder.link

import app.collection.NamedItem
import app.folder.FolderRepository
import app.securelink.ItemId
import app.securelink.SecureLinkPermissions
import app.securelink.SecureLinkRepository
import com.gallavio.folder.model.FolderLink
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class FolderLinkManager(private val folderClient: FolderRepository) : SecureLinkRepository {
  /**
   * Sharing state, members and collaboration are not handled here, so these return empty or
   * complete at once.
   */
  override fun isShared(id: ItemId): Maybe<Boolean> = Maybe.empty()

  override fun getMembers(id: ItemId): Maybe<List<NamedItem>> = Maybe.empty()

  override fun setCollaborative(id: ItemId, enabled: Boolean): Completable = Completable.complete()

  /**
   * Reuses the create path with the password and both expiry values set to null.
   */
  override fun getPassword2(id: ItemId): Maybe<String> =
    createSecureLink(id, null, null, null)

  override fun isSecureLinksEnabled(): Boolean = false
  override fun isSapiVersionSupported(): Boolean = true

  override fun getPermissions(id: ItemId): Maybe<SecureLinkPermissions> {
    val folderId = (id as? FolderSecureLinkId)
    val secureLinkPermissions = folderId?.let {
      folderClient.getLinks(listOf(folderId.folderId))
        .flatMapMaybe { links: List<FolderLink> ->
          if (links.isNotEmpty()) {
            // The stored expiry is in minutes and is converted back, so 90 becomes 5,400,000 ms.
            Maybe.just(
              SecureLinkPermissions(
                hasPassword = links.first().password,
                expiresMillis = links.first().expires?.toExpiryMillis(),
                expirationDate = links.first().expirationDate
              )
            )
          } else Maybe.empty()
        }
        .subscribeOn(Schedulers.io())
    }
    return secureLinkPermissions ?: Maybe.empty()
  }

  /**
   * The link string emitted by the save is dropped, and only completion or error is passed on.
   */
  override fun setPermissions(
    id: ItemId,
    password: String?,
    expiresMillis: Long?,
    expirationDate: Long?
  ): Completable =
    Completable.fromMaybe(this.saveLinkMaybe(id, password, expiresMillis, expirationDate))

  override fun createSecureLink(
    id: ItemId,
    password: String?,
    expiresMillis: Long?,
    expirationDate: Long?
  ): Maybe<String> = saveLinkMaybe(id, password, expiresMillis, expirationDate)

  override fun removeShare(id: ItemId): Completable {
    val folderId = (id as? FolderSecureLinkId)
    return folderId?.let {
      folderClient.deleteLinks(listOf(it.folderId)).subscribeOn(Schedulers.io())
    } ?: Completable.complete()
  }

  private fun saveLinkMaybe(
    id: ItemId,
    password: String?,
    expiresMillis: Long?,
    expirationDate: Long?
  ): Maybe<String> {
    val folderId = (id as? FolderSecureLinkId)

    return folderId?.let {
      // expiresMillis is cut to whole minutes, so 150,000 ms becomes 2 and the remainder is lost.
      folderClient.createPasswordLink(folderId.folderId, password, expiresMillis?.toMinutes(), expirationDate)
        .toMaybe().subscribeOn(Schedulers.io())
    } ?: Maybe.empty()
  }

  private fun Long.toMinutes() = TimeUnit.MILLISECONDS.toMinutes(this)
  private fun Long.toExpiryMillis() = TimeUnit.MINUTES.toMillis(this)
}
