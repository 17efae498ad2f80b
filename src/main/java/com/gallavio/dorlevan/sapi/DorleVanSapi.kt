/*
 * Retrofit endpoints that list media link sets one page at a time and delete them by id. Both
 * calls return an RxJava Single, which performs the request when subscribed.
 */
package com.gallavio.dorlevan.sapi

import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DorleVanSapi {

    /**
     * Each page request sends a limit and a cursor; Retrofit leaves out a query parameter whose
     * value is null, so a null cursor sends only the limit.
     */
    @GET("/sapi/media/set?action=list-media-sets")
    fun getMediaLinks(
        @Query("limit") limit: Int, @Query("cursor") cursor: String?
    ): Single<BaseApiWrapper<MediaGetLinksResponse>>

    /**
     * The delete body is wrapped in BaseApiWrapper, and the response comes back as a raw, unparsed
     * body.
     */
    @POST("/sapi/media/set?action=delete")
    fun deleteMediaLinks(@Body deleteRequest: BaseApiWrapper<DeleteMediaLinksRequest>): Single<ResponseBody>
}
