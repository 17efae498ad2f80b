/*
 * Retrofit interface for sharing media with the family and unsharing it. Both calls POST to the
 * same path and differ only in the action query parameter. Each sends its request inside
 * BaseApiWrapper and returns the raw ResponseBody.
 */
package com.gallavio.family.sapi

import com.gallavio.family.model.PostToFamilyRequest
import com.gallavio.family.model.RemoveFromFamilyRequest
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.POST

interface FamilySapi {

    @POST("/sapi/family/media?action=share")
    fun postToFamily(@Body request: BaseApiWrapper<PostToFamilyRequest>): Single<ResponseBody>

    @POST("/sapi/family/media?action=unshare")
    fun removeFromFamily(@Body request: BaseApiWrapper<RemoveFromFamilyRequest>): Single<ResponseBody>

}
