/*
 * Retrofit endpoints that list features and switch one on or off; each call yields a Single
 * emitting one wrapped body or an error.
 */
package com.gallavio.features.sapi

import com.gallavio.features.model.FeatureActivateResponse
import com.gallavio.features.model.FeaturesWrapper
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface FeaturesSapi {

    @GET("/sapi/features")
    fun getUserFeatures(): Single<BaseApiWrapper<FeaturesWrapper>>

    /**
     * Activate and deactivate share one path, differing only in the fixed action query value.
     */
    @POST("/sapi/features/{feature}?action=activate")
    fun activateFeature(@Path("feature") feature: String): Single<BaseApiWrapper<FeatureActivateResponse>>

    @POST("/sapi/features/{feature}?action=deactivate")
    fun deactivateFeature(@Path("feature") feature: String): Single<BaseApiWrapper<FeatureActivateResponse>>
}
