package com.gallavio.trash.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.trash.model.TrashItemsCount
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.POST

interface TrashSapi {

    /**
     * Total trash count. The per-media-type calls below each return only their soft-deleted items.
     */
    @GET("/sapi/trash?action=count")
    fun getItemsCount(): Single<BaseApiWrapper<TrashItemsCount>>

    /**
     * Returns the item count of the trash in picture.
     */
    @GET("/sapi/media/picture?action=count&onlysoftdelete=true")
    fun getPictureItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    /**
     * Returns the item count of the trash in video.
     */
    @GET("/sapi/media/video?action=count&onlysoftdelete=true")
    fun getVideoItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    /**
     * Returns the item count of the trash in audio.
     */
    @GET("/sapi/media/audio?action=count&onlysoftdelete=true")
    fun getAudioItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    /**
     * Returns the item count of the trash in file.
     */
    @GET("/sapi/media/file?action=count&onlysoftdelete=true")
    fun getFileItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    /**
     * Empties the trash. The raw body is returned because no wrapper type is parsed for it.
     */
    @POST("/sapi/media/trash?action=empty")
    fun emptyTrash(): Single<ResponseBody>
}
