/*
 * Retrofit service declaring the GET call that fetches subscription plans as an RxJava Single of
 * BaseApiWrapper.
 */
package com.gallavio.subscription.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.PlansWrapper
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET

interface SubscriptionPlansSapi {

    @GET("/sapi/subscription/plan?action=get")
    fun getPlans(): Single<BaseApiWrapper<PlansWrapper>>

}
