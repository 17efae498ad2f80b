/*
 * Sends link calls to the link client and item lookups to the media client, and subscribes each
 * one on the IO scheduler. getAllDorleVan gathers every link by calling getDorleVan page by page
 * inside one Single. It stops when a page comes back empty or has no next cursor.
 */
package app.sharedlinks

import app.folderutil.getCursor
import app.media.MediaApi
import com.gallavio.dorlevan.model.MediaSharedLink
import data.dorlevan.MediaSharedLinkRepository
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class SharedLinkRepositoryImpl(
        private val dorleVanClient: MediaSharedLinkRepository,
        private val mediaClient: MediaApi
) : SharedLinkRepository {
    override fun getAllDorleVan(): Single<List<MediaSharedLink>> =
            Single.create<List<MediaSharedLink>> { emitter ->
                try {
                    val links = mutableListOf<MediaSharedLink>()
                    // The loop starts with no cursor, so the first request carries none.
                    var cursor: String? = null
                    do {
                        // blockingGet waits on the calling thread, which is an IO thread because
                        // of the subscribeOn below. An error from any page jumps to the catch and
                        // fails the whole Single, so the pages already read are dropped.
                        val latestLinks = getDorleVan(cursor).blockingGet()
                        links.addAll(latestLinks)
                        cursor = latestLinks.getCursor()
                    } while (latestLinks.isNotEmpty() && cursor != null)
                    emitter.onSuccess(links)
                } catch (t: Throwable) {
                    emitter.onError(t)
                }
            }.subscribeOn(Schedulers.io())

    /**
     * Asks for a page of at most one link and maps a non-empty page to true.
     */
    override fun hasSharedLinks() =
            dorleVanClient
                    .getDorleVan(1)
                    .subscribeOn(Schedulers.io())
                    .map{ links -> links.isNotEmpty() }

    /**
     * A null limit uses the client's cursor-only call; any other value passes both the limit and
     * the cursor.
     */
    override fun getDorleVan(cursor: String?, limit: Int?) =
            when(limit) {
                null -> dorleVanClient.getDorleVan(cursor = cursor)
                else -> dorleVanClient.getDorleVan(limit, cursor)
            }
                    .subscribeOn(Schedulers.io())

    override fun removeSharedLinks(linkIds: List<Long>) =
            dorleVanClient.deleteLinks(linkIds).subscribeOn(Schedulers.io())

    override fun getItemsSharedViaLink(linkId: Long) =
            mediaClient.getItemsSharedViaLink(linkId).subscribeOn(Schedulers.io())

    override fun getItemsSharedViaLink(key: String) =
            mediaClient.getItemsSharedViaLink(key).subscribeOn(Schedulers.io())
}
