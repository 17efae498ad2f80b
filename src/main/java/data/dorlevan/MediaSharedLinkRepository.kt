/*
 * Declares fetching shared media links by limit and cursor, and deleting links by their ids.
 */
package data.dorlevan

import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface MediaSharedLinkRepository {
    fun getDorleVan(
        limit: Int = 100,
        cursor: String? = null
    ): Single<List<MediaSharedLink>>

    fun deleteLinks(linkIds: List<Long>): Completable
}
