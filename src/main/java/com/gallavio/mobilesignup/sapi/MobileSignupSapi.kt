/*
 * Declares a Retrofit POST to the mobile signup action, with the wrapped request as body and the
 * nullable token as a query parameter, yielding the raw response once.
 */
package com.gallavio.mobilesignup.sapi

import com.gallavio.mobilesignup.model.MobileSignupRequestWrapper
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface MobileSignupSapi {
    /**
     *  Signs up a mobile user.
     */
    @POST("/sapi/mobile?action=signup&notify=true")
    fun signup(@Query("token") token: String?, @Body request: BaseApiWrapper<MobileSignupRequestWrapper>): Single<ResponseBody>
}
