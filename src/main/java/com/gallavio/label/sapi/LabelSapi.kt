/*
 * Retrofit service for label endpoints under /sapi/label, where the action query parameter picks
 * the operation and request bodies travel inside BaseApiWrapper. Get returns a parsed wrapper and
 * save and remove return the raw ResponseBody, all as RxJava Singles. Count returns a Retrofit
 * Call, which the caller must execute or enqueue itself.
 */
package com.gallavio.label.sapi

import com.gallavio.label.model.GetLabelRequest
import com.gallavio.label.model.GetLabelWrapper
import com.gallavio.label.model.LabelCountWrapper
import com.gallavio.label.model.RemoveLabelShareRequest
import com.gallavio.label.model.RemoveLabelsShareRequest
import com.gallavio.label.model.SetLabelCollaborativeRequest
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LabelSapi {

    @POST("/sapi/label?action=get")
    fun getLabel(@Body request: BaseApiWrapper<GetLabelRequest>): Single<BaseApiWrapper<GetLabelWrapper>>

    @POST("/sapi/label?action=save")
    fun setLabelCollaborative(@Body request: BaseApiWrapper<SetLabelCollaborativeRequest>): Single<ResponseBody>

    @POST("/sapi/label?action=remove-from-sets")
    fun removeLabelShare(@Body request: BaseApiWrapper<RemoveLabelShareRequest>): Single<ResponseBody>

    /**
     * Posts to the same remove-from-sets action as removeLabelShare, and only the request body
     * type differs.
     */
    @POST("/sapi/label?action=remove-from-sets")
    fun removeLabelsShare(@Body request: BaseApiWrapper<RemoveLabelsShareRequest>): Single<ResponseBody>

    @GET("/sapi/label?action=count")
    fun getCount(@Query("origin")origin: String): Call<BaseApiWrapper<LabelCountWrapper>>

}
