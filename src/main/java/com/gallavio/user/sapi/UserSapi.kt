/*
 * Retrofit definition of the user consent lookup, returning a Single that emits one wrapped
 * response or an error.
 */
package com.gallavio.user.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.user.model.GetConsentForFeatureResponse

import io.reactivex.rxjava3.core.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface UserSapi {

    /**
     * Retrofit appends the type parameter to the fixed action=get query.
     */
    @GET("/sapi/user/consent?action=get")
    fun getConsentForFeature(@Query("type") type: String): Single<BaseApiWrapper<GetConsentForFeatureResponse>>
}
