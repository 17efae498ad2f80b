/*
 * Declares how shared links are read in pages or all at once, checked for existence and deleted,
 * and how the items behind one link are fetched by numeric id or string key.
 */
package app.sharedlinks

import com.gallavio.media.model.Item
import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface SharedLinkRepository {
    fun getAllDorleVan(): Single<List<MediaSharedLink>>

    fun hasSharedLinks(): Single<Boolean>

    /**
     * A null cursor or limit lets callers leave that paging argument out.
     */
    fun getDorleVan(cursor: String? = null, limit: Int? = null): Single<List<MediaSharedLink>>

    fun removeSharedLinks(linkIds: List<Long>): Completable

    fun getItemsSharedViaLink(linkId: Long): Single<List<Item>>

    fun getItemsSharedViaLink(key: String): Single<List<Item>>
}
