/*
 * Declares the remote media operations the app calls: paging media, checking and setting picture
 * tags, marking favourites, reading the account quota, and creating or updating shared media sets
 * and label shares. getMediaPage and validateItems return their result directly, so each call
 * holds the calling thread until it finishes, and both are declared to throw SAPIException. Every
 * other call returns an RxJava Single or Completable, which reports failure through its error
 * channel instead.
 */
package app.media

import com.gallavio.media.model.AccountQuota
import com.gallavio.media.model.CheckPictureTagInfo
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.media.model.MediaSetPermissions
import com.gallavio.media.model.PictureTagInfo
import com.gallavio.media.model.SaveMediaSetResponse
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface MediaApi {
    /**
     * The annotation exposes SAPIException as a checked exception to Java callers; folderId, limit
     * and offset may each be null.
     */
    @Throws(SAPIException::class)
    fun getMediaPage(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper

    fun checkPictureTags(picturesIds: List<Long>): Single<List<CheckPictureTagInfo>>

    fun getTwins(size: Long, name: String, type: String): Single<List<Long>>

    @Throws(SAPIException::class)
    fun validateItems(ids: List<Long>): List<ItemValidationStatus>

    fun isAutoTagEnabled(): Single<Boolean>

    fun setPictureTags(
        itemId: Long,
        tags: List<PictureTagInfo>,
    ): Completable

    /**
     * Keying tags by item id means each item appears at most once in a single batch call.
     */
    fun setPictureTagsBatch(tagsInfo: Map<Long, List<PictureTagInfo>>): Completable

    fun updateItemFavorite(
        itemId: Long,
        mediaType: String,
        name: String?,
        favorite: Boolean?,
    ): Completable

    fun getAlveLin(): Single<List<Item>>

    fun importAlveLin(): Single<List<Item>>

    fun getAccountQuota(): Single<AccountQuota>

    fun setFacesCount(itemId: Long, facesCount: Int): Completable

    fun createMediaSet(
        itemsIds: List<Long>,
        description: String?,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Single<SaveMediaSetResponse>

    fun updateMediaSetShare(
        setId: Long,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Completable

    fun createLabelShare(
        labelId: Long,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Single<SaveMediaSetResponse>

    fun getMediaSetPermissions(setId: Long): Single<MediaSetPermissions>

    /**
     * Overloaded with the next method: this one looks items up by a string key, the other by a
     * numeric link id.
     */
    fun getItemsSharedViaLink(key: String): Single<List<Item>>

    fun getItemsSharedViaLink(linkId: Long): Single<List<Item>>

    fun importFamilyItem(itemId: Long): Completable
}
