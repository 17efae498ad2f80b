/*
 * Declares the Retrofit endpoints for media items, timelines, storage quota, shared sets, uploaded
 * metadata, picture tags and face counts. Each path's action query parameter selects the server
 * operation, so several methods share one path and differ only in body or query arguments. JSON
 * bodies are wrapped in BaseApiWrapper, as are most responses. Most calls return an RxJava Single
 * that sends the request on subscription, while getItemsForFolder and getValidationStatus return a
 * Call that the caller must execute or enqueue.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.AccountQuota
import com.gallavio.media.model.CheckPicturesTagsRequest
import com.gallavio.media.model.CheckPicturesTagsResponse
import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.media.model.GetMediaSetPermissionsWrapper
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.GetPicturesWrapper
import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.MetadataRequest
import com.gallavio.media.model.SaveMediaSetFromLabelRequest
import com.gallavio.media.model.SaveMediaSetFromMediaItemsRequest
import com.gallavio.media.model.SaveMediaSetResponse
import com.gallavio.media.model.SaveMetadataRequest
import com.gallavio.media.model.SavePicturesFacesCountRequest
import com.gallavio.media.model.SavePicturesTagsRequest
import com.gallavio.media.model.TimelineRequest
import com.gallavio.media.model.TimelineResponse
import com.gallavio.media.model.UpdateMediaSetPermissionsRequest
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import java.io.Serializable

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Stops Kotlin from writing wildcard generics such as List<? extends String> into the JVM
 * signatures, since Retrofit rejects wildcard parameter types.
 */
@JvmSuppressWildcards
interface MediaSapi {
    /**
     * Body for getItems, carrying a list of field names.
     */
    data class FieldRequest(
            val fields: List<String>
    ) : Serializable

    @POST("/sapi/media?action=get")
    fun getItemsByIds(@Body json: BaseApiWrapper<MetadataRequest>): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Retrofit leaves null query arguments out of the URL, so limit, origins and offset are
     * optional; each origins element becomes its own repeated origins parameter.
     */
    @POST("/sapi/media?action=get")
    fun getItems(
            @Query("limit") limit: Long? = null,
            @Query("origins") origins: List<String>? = null,
            @Body body: BaseApiWrapper<FieldRequest>? = null,
            @Query("offset") offset: Long? = null
    ): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * A null folderid, limit or offset is dropped from the query; the Call return type lets the
     * caller run the request synchronously.
     */
    @POST("/sapi/media?action=get")
    fun getItemsForFolder(
            @Body json: BaseApiWrapper<MetadataRequest>,
            @Query("folderid") folderId: Long?,
            @Query("limit") limit: Long?,
            @Query("offset") offset: Long?
    ): Call<BaseApiWrapper<GetMediaWrapper>>

    /**
     * FormUrlEncoded is required for the Field parameters, which send size, name and type as a
     * form body instead of JSON.
     */
    @FormUrlEncoded
    @POST("/sapi/media/twins")
    fun getTwins(
            @Field("size") size: Long,
            @Field("name") name: String,
            @Field("type") type: String
    ): Single<BaseApiWrapper<GetTwinsWrapper>>

    @POST("/sapi/media/timeline?action=get")
    fun getTimeline(
            @Body json: BaseApiWrapper<TimelineRequest>
    ): Single<BaseApiWrapper<TimelineResponse>>

    /**
     * The softdeleted flag is fixed in the path, so every quota request carries it.
     */
    @GET("/sapi/media?action=get-storage-space&softdeleted=true")
    fun getAccountQuota(): Single<BaseApiWrapper<AccountQuota>>

    @GET("/sapi/media/set?action=get")
    fun getMediaSetPermissions(@Query("id") setId: Long): Single<BaseApiWrapper<GetMediaSetPermissionsWrapper>>

    /**
     * Looks up a shared set by numeric id; the String overload below looks it up by key and also
     * requests thumbnails.
     */
    @GET("/sapi/media/set?action=get&items=true")
    fun getItemsSharedViaLink(@Query("id") linkId: Long): Single<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>>

    @GET("/sapi/media/set?action=get&items=true&thumbnails=true")
    fun getItemsSharedViaLink(@Query("key") key: String): Single<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>>

    @POST("/sapi/media/set?action=update")
    fun updateMediaSetPermissions(@Body body: BaseApiWrapper<UpdateMediaSetPermissionsRequest>): Single<ResponseBody>

    /**
     * This method and saveMediaSetFromLabel post to the same save action, differing only in the
     * body type; the reply is parsed without the BaseApiWrapper envelope.
     */
    @POST("/sapi/media/set?action=save")
    fun saveMediaSetFromMediaItems(@Body body: BaseApiWrapper<SaveMediaSetFromMediaItemsRequest>): Single<SaveMediaSetResponse>

    @POST("/sapi/media/set?action=save")
    fun saveMediaSetFromLabel(@Body body: BaseApiWrapper<SaveMediaSetFromLabelRequest>): Single<SaveMediaSetResponse>

    /**
     * Retrofit URL-encodes mediaType and substitutes it into the path, so its value picks the
     * upload endpoint.
     */
    @POST("/sapi/upload/{mediaType}?action=save-metadata")
    fun saveMetadata(
            @Path("mediaType") mediaType : String,
            @Body saveMetadataRequest: BaseApiWrapper<SaveMetadataRequest>): Single<ResponseBody>

    @GET("/sapi/media/alvelin?action=get")
    fun getAlveLin(): Single<BaseApiWrapper<GetMediaWrapper>>

    @GET("/sapi/media/alvelin?action=import")
    fun importAlveLin(): Single<BaseApiWrapper<GetMediaWrapper>>

    @POST("/sapi/media?action=import")
    fun importFamilyItem(@Query("id") itemId: Long): Single<ResponseBody>

    @POST("/sapi/media/picture?action=get")
    fun getPictures(@Body json: BaseApiWrapper<MetadataRequest>, @Query("limit") limit: Long, @Query("offset") offset: Long): Single<BaseApiWrapper<GetPicturesWrapper>>

    @POST("/sapi/media/picture/tag?action=check")
    fun checkPictureTags(@Body request: BaseApiWrapper<CheckPicturesTagsRequest>): Single<BaseApiWrapper<CheckPicturesTagsResponse>>

    @POST("/sapi/media/picture/tag?action=save")
    fun savePictureTags(@Body request: BaseApiWrapper<SavePicturesTagsRequest>): Single<ResponseBody>

    @POST("/sapi/facerecognition?action=mark")
    fun savePictureFacesCount(@Body request: BaseApiWrapper<SavePicturesFacesCountRequest>): Single<ResponseBody>

    /**
     * Uses the same wrapper type for the request and the reply.
     */
    @POST("/sapi/media?action=get-validation-status")
    fun getValidationStatus(@Body items: BaseApiWrapper<ItemValidationStatusWrapper>): Call<BaseApiWrapper<ItemValidationStatusWrapper>>

}
