/*
 * Adapts the MediaApi contract onto one generated service object, wrapping each request body in
 * BaseApiWrapper before it is sent. Most methods return RxJava types: they run the call on the io
 * scheduler, pass the response through checkResponse or checkSuccess, and then either drop the
 * value (Completable) or pull a field from its data. Two methods, validateItems and getMediaPage,
 * are synchronous: they execute the call on the calling thread and turn failures into
 * SAPIException themselves. All methods share the single mediaSapi instance built in the
 * constructor.
 */
package com.gallavio.media.sapi

import app.folderutil.checkResponse
import app.folderutil.checkSuccess
import app.http.ServiceCreator
import app.media.MediaApi
import com.gallavio.media.model.AccountQuota
import com.gallavio.media.model.CheckPictureTagInfo
import com.gallavio.media.model.CheckPicturesTagsRequest
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.LabelLinkPermissionsWrapper
import com.gallavio.media.model.MediaItemsLinkPermissionsWrapper
import com.gallavio.media.model.MediaSetPermissions
import com.gallavio.media.model.MetadataRequest
import com.gallavio.media.model.PictureFacesInfo
import com.gallavio.media.model.PictureTagInfo
import com.gallavio.media.model.PictureTagsWrapper
import com.gallavio.media.model.SaveMediaSetFromLabelRequest
import com.gallavio.media.model.SaveMediaSetFromMediaItemsRequest
import com.gallavio.media.model.SaveMediaSetResponse
import com.gallavio.media.model.SaveMetadataRequest
import com.gallavio.media.model.SavePicturesFacesCountRequest
import com.gallavio.media.model.SavePicturesTagsRequest
import com.gallavio.media.model.UpdateMediaSetPermissionsRequest
import com.gallavio.media.model.UpdatePermissionsWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

class MediaSapiClient(authenticatedRestProvider: ServiceCreator) : MediaApi {
    /**
     * Builds one ItemValidationStatus per id, keeping the input order, so [5, 9] yields two
     * statuses for 5 and 9. An empty list yields an empty list.
     */
    private fun List<Long>.toItemValidationStatus(): List<ItemValidationStatus> {
        val validationStatuses = ArrayList<ItemValidationStatus>()
        this.forEach { itemId ->
            validationStatuses.add(ItemValidationStatus(itemId.toLong()))
        }
        return validationStatuses
    }

    /**
     * Created once when the client is constructed; every method below sends its call through this
     * instance.
     */
    private val mediaSapi: MediaSapi =
        authenticatedRestProvider.createService(MediaSapi::class.java)

    /**
     * The single item is sent as a one-element list inside the batch request. ignoreElement
     * discards the checked response, so callers only see completion or an error.
     */
    override fun setFacesCount(itemId: Long, facesCount: Int): Completable {
        return mediaSapi.savePictureFacesCount(
            BaseApiWrapper(
                SavePicturesFacesCountRequest(
                    listOf(
                        PictureFacesInfo(itemId, facesCount)
                    )
                )
            )
        )
        .subscribeOn(Schedulers.io())
        .map { it.checkResponse() }
        .ignoreElement()
    }

    /**
     * Null password, expires or expirationDate are passed into the request unchanged. subscribeOn
     * placed after map still moves the service call onto the io scheduler.
     */
    override fun updateMediaSetShare(
        setId: Long,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Completable {
        return BaseApiWrapper(
            UpdateMediaSetPermissionsRequest(
                UpdatePermissionsWrapper(
                    setId, password, expires, expirationDate
                )
            )
        ).let {
            mediaSapi
                .updateMediaSetPermissions(it)
                .map { it.checkResponse() }
                .subscribeOn(Schedulers.io())
                .ignoreElement()
        }
    }

    @Throws(SAPIException::class)
    override fun validateItems(ids: List<Long>): List<ItemValidationStatus> {
        // Blocks the calling thread. Only IOException is caught and wrapped here; any other
        // exception thrown inside propagates as is.
        try {
            val response = mediaSapi.getValidationStatus(
                BaseApiWrapper(ItemValidationStatusWrapper(ids.toItemValidationStatus()), null)
            ).execute()

            // A failed HTTP status and an error inside a successful body are reported separately
            // below, each with its own code and message source.
            if (response.isSuccessful) {
                // A successful response whose body is null throws NullPointerException at this
                // line, and that exception is not converted to SAPIException.
                val result = response.body()!!
                if (result.error != null) {
                    throw SAPIException(response.body()!!.error!!.code, response.body()!!.error!!.message)
                } else {
                    return response.body()!!.data.itemsStatus
                }
            } else {
                // The numeric HTTP status becomes the exception code as a string, and the raw
                // error body text becomes its message.
                throw SAPIException(response.code().toString(), response.errorBody()!!.string())
            }
        } catch (e: IOException) {
            throw SAPIException(e.message, e)
        }
    }

    @Throws(SAPIException::class)
    override fun getMediaPage(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper {
        try {
            // Only these five metadata fields are requested for each item. Null folderId, limit or
            // offset are passed to the service unchanged.
            val request = MetadataRequest(
                null,
                listOf("name", "size", "etag", "folderid", "modificationdate")
            )
            val response = mediaSapi.getItemsForFolder(BaseApiWrapper(request, null), folderId, limit, offset).execute()

            // The catch below handles every Exception, including this one, so the caller always
            // receives a SAPIException that wraps the underlying failure.
            if (!response.isSuccessful) throw SAPIException("Data was empty", RuntimeException())
            return response.body()!!.data
        } catch (e: Exception) {
            throw SAPIException(e.message, e)
        }
    }

    @Throws(SAPIException::class)
    override fun getItemsSharedViaLink(key: String): Single<List<Item>> {
        // Unlike most methods here, this chain has no subscribeOn, so the thread is whatever the
        // caller or the service sets.
        return mediaSapi
            .getItemsSharedViaLink(key)
            .map { it.checkSuccess() }
            .map {
                // Only the first set's items are returned and any further sets are ignored. A
                // response with no sets yields an empty list rather than an error.
                if(it.data.sets.isNotEmpty()) {
                    it.data.sets.first().items
                }else
                    emptyList()
            }
    }

    @Throws(SAPIException::class)
    override fun getItemsSharedViaLink(linkId: Long): Single<List<Item>> {
        // Same as the key-based lookup above, but the share is identified by a numeric link id.
        return mediaSapi
            .getItemsSharedViaLink(linkId)
            .map { it.checkSuccess() }
            .map {
                if(it.data.sets.isNotEmpty()) {
                    it.data.sets.first().items
                }else
                    emptyList()
            }
    }

    override fun createLabelShare(
        labelId: Long,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Single<SaveMediaSetResponse> {
        // The response goes through neither checkResponse nor checkSuccess here, so callers
        // receive the SaveMediaSetResponse exactly as returned.
        return BaseApiWrapper(
            SaveMediaSetFromLabelRequest(
                LabelLinkPermissionsWrapper(
                    labelId, password, expires, expirationDate
                )
            )
        )
            .let {
                mediaSapi.saveMediaSetFromLabel(it)
            }
            .subscribeOn(Schedulers.io())
    }

    override fun updateItemFavorite(
        itemId: Long,
        mediaType: String,
        name: String?,
        favorite: Boolean?): Completable {

        // mediaType is passed as the first argument to saveMetadata alongside the wrapped body. A
        // null name or favorite is sent as null.
        return BaseApiWrapper(SaveMetadataRequest(itemId, name, favorite)).let {
            mediaSapi.saveMetadata(mediaType, it)
                .subscribeOn(Schedulers.io())
                .map { it.checkResponse() }
                .ignoreElement()
        }
    }

    override fun setPictureTags(itemId: Long, tags: List<PictureTagInfo>): Completable {
        // Wraps the item in a one-entry map, so item 7 with its tags becomes a single
        // PictureTagsWrapper in the batch request.
        return setPictureTagsBatch(mapOf(itemId to tags))
    }

    override fun getAccountQuota(): Single<AccountQuota> {
        return mediaSapi
            .getAccountQuota()
            .map { it.checkSuccess() }
            .map { it.data }
            .subscribeOn(Schedulers.io())
    }

    /**
     * first() throws NoSuchElementException when sets is empty; because it is thrown inside map,
     * the Single signals an error instead of emitting a value.
     */
    override fun getMediaSetPermissions(setId: Long): Single<MediaSetPermissions> {
        return mediaSapi
            .getMediaSetPermissions(setId)
            .map { it.checkSuccess() }
            .map { it.data.sets.first() }
            .subscribeOn(Schedulers.io())
    }

    @Throws(SAPIException::class)
    override fun getTwins(size: Long, name: String, type: String): Single<List<Long>> {
        // No subscribeOn here. A null ids field is turned into an empty list.
        return mediaSapi
            .getTwins(size, name, type)
            .map { it.checkSuccess() }
            .map { it.data.ids ?: listOf() }
    }

    override fun createMediaSet(
        itemsIds:List<Long>,
        description: String?,
        password: String?,
        expires: Long?,
        expirationDate: Long?
    ): Single<SaveMediaSetResponse> {
        // As with createLabelShare, the response is returned unchecked.
        return BaseApiWrapper(
            SaveMediaSetFromMediaItemsRequest(
                MediaItemsLinkPermissionsWrapper(
                    itemsIds,
                    description,
                    password,
                    expires,
                    expirationDate
                )
            )
        ).let {
            mediaSapi.saveMediaSetFromMediaItems(it)
                .subscribeOn(Schedulers.io())
        }
    }

    /**
     * Returns the media list from the response data; importAlveLin below has the same shape but
     * calls a different service method.
     */
    override fun getAlveLin(): Single<List<Item>>{
        return mediaSapi
            .getAlveLin()
            .map { it.checkSuccess() }
            .map { it.data.media }
            .subscribeOn(Schedulers.io())
    }

    override fun setPictureTagsBatch(tagsInfo: Map<Long, List<PictureTagInfo>>): Completable {
        // Each map entry becomes one PictureTagsWrapper, in the map's iteration order. An empty
        // map still sends a request with an empty list.
        return SavePicturesTagsRequest(
            tagsInfo.map { entry ->
                PictureTagsWrapper(entry.key, entry.value)
            }
        )
            .let { BaseApiWrapper(it) }
            .let { mediaSapi.savePictureTags(it) }
            .subscribeOn(Schedulers.io())
            .map { it.checkResponse() }
            .ignoreElement()
    }

    @Throws(SAPIException::class)
    override fun isAutoTagEnabled(): Single<Boolean> {
        // Asks for at most one item with only its name field. The result is true when the response
        // holds at least one media entry (count 1 gives true, count 0 gives false).
        return mediaSapi.getItems(
            limit = 1,
            body = BaseApiWrapper(MediaSapi.FieldRequest(listOf("name")))
            )
            .map { it.checkSuccess() }
            .map { it.data.media.count() > 0 }
            .subscribeOn(Schedulers.io())
    }

    override fun checkPictureTags(picturesIds: List<Long>): Single<List<CheckPictureTagInfo>> {
        // Sends all ids in one request and returns the pictures list from the checked response
        // data.
        return CheckPicturesTagsRequest(picturesIds)
            .let { BaseApiWrapper(it) }
            .let { mediaSapi.checkPictureTags(it) }
            .subscribeOn(Schedulers.io())
            .map { it.checkSuccess() }
            .map { it.data.pictures }
    }

    override fun importFamilyItem(itemId: Long): Completable {
        // Only the item id is sent, with no wrapped body. The checked response is dropped, so
        // callers only see completion or an error.
        return mediaSapi.importFamilyItem(itemId)
            .subscribeOn(Schedulers.io())
            .map { it.checkResponse() }
            .ignoreElement()
    }

    override fun importAlveLin(): Single<List<Item>> {
        // Follows the same check and media extraction as getAlveLin, but calls importAlveLin on
        // the service.
        return mediaSapi
            .importAlveLin()
            .map { it.checkSuccess() }
            .map { it.data.media }
            .subscribeOn(Schedulers.io())
    }
}
