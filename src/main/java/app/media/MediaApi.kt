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
import io.reactivex.rxjava3.core.e0_2

/**
 * Paging and validation calls return results directly and report failures as SAPIException; the
 * other calls return reactive types.
 */
interface MediaApi {
    @Throws(SAPIException::class)
    fun getMediaPage(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper

    fun checkPictureTags(picturesIds: List<Long>): e0_2<List<CheckPictureTagInfo>>

    fun getTwins(size: Long, name: String, type: String): e0_2<List<Long>>

    @Throws(SAPIException::class)
    fun validateItems(ids: List<Long>): List<ItemValidationStatus>

    fun isAutoTagEnabled(): e0_2<Boolean>

    fun setPictureTags(
        itemId: Long,
        tags: List<PictureTagInfo>,
    ): Completable

    /**
     * Map form of setPictureTags: each Long key takes the role of itemId there.
     */
    fun setPictureTagsBatch(tagsInfo: Map<Long, List<PictureTagInfo>>): Completable

    fun updateItemFavorite(
        itemId: Long,
        mediaType: String,
        name: String?,
        favorite: Boolean?,
    ): Completable

    fun getAlveLin(): e0_2<List<Item>>

    fun importAlveLin(): e0_2<List<Item>>

    fun getAccountQuota(): e0_2<AccountQuota>

    fun setFacesCount(itemId: Long, facesCount: Int): Completable

    /**
     * Only itemsIds is required; description, password and both expiry values may be null.
     */
    fun createMediaSet(
        itemsIds: List<Long>,
        description: String?,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): e0_2<SaveMediaSetResponse>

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
    ): e0_2<SaveMediaSetResponse>

    fun getMediaSetPermissions(setId: Long): e0_2<MediaSetPermissions>

    /**
     * Two overloads: a link can be looked up by its String key or by its Long linkId.
     */
    fun getItemsSharedViaLink(key: String): e0_2<List<Item>>

    fun getItemsSharedViaLink(linkId: Long): e0_2<List<Item>>

    fun importFamilyItem(itemId: Long): Completable
}
