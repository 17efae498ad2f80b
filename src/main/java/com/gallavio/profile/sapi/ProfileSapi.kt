/*
 * Declares the profile endpoints of the sapi server as a Retrofit service, and each call returns
 * an RxJava Single that emits once per request. Most request and response payloads travel inside
 * BaseApiWrapper. Calls whose outcome is only success or failure return a raw ResponseBody, which
 * the caller must close. Operations on one path differ only by their action query value.
 */
package com.gallavio.profile.sapi

import com.gallavio.folder.model.UpdateTokenResponse
import com.gallavio.profile.model.ActivateRequestWrapper
import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.profile.model.GetChangesWrapper
import com.gallavio.profile.model.ProfileFieldsWrapper
import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UpdateTokenRequestWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.model.UserRolesWrapper
import com.gallavio.profile.model.ValidateRequestWrapper
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProfileSapi {

    /**
     * Without a leading slash this path resolves against the base URL's path, unlike the absolute
     * paths below. Retrofit leaves type and origin out of the query when they are null.
     */
    @GET("sapi/profile/changes?action=get")
    fun getChanges(@Query("from") from: Long, @Query("type") type: String?, @Query("origin") origin: String?): Single<BaseApiWrapper<GetChangesWrapper>>

    @GET("/sapi/profile?action=get")
    fun getUserProfile(): Single<BaseApiWrapper<UserProfileWrapper>>

    @GET("/sapi/profile/fields?action=list")
    fun listProfileFields(): Single<BaseApiWrapper<ProfileFieldsWrapper>>

    /**
     * The body is not parsed, so a non-success HTTP status reaches the caller as an error of the
     * Single.
     */
    @POST("/sapi/profile?action=activate")
    fun activate(@Body request: BaseApiWrapper<ActivateRequestWrapper>): Single<ResponseBody>

    @POST("sapi/profile/terms?action=accept")
    fun acceptTermsAndConditions(): Single<ResponseBody>

    @POST("/sapi/profile?action=validate")
    fun validate(@Body request: BaseApiWrapper<ValidateRequestWrapper>): Single<ResponseBody>

    @GET("/sapi/profile/role?action=get")
    fun getRoles(): Single<BaseApiWrapper<UserRolesWrapper>>

    /**
     * The device id goes in the query string, while the token data goes in the wrapped body.
     */
    @POST("/sapi/profile/device/token?action=save")
    fun updateDeviceToken(
        @Query("deviceid") deviceId: String,
        @Body request: BaseApiWrapper<UpdateTokenRequestWrapper>
    ): Single<BaseApiWrapper<UpdateTokenResponse>>

    /**
     * Although the action is get, this is a POST because the request travels in the body.
     */
    @POST("/sapi/profile/properties?action=get")
    fun getProperties(@Body request: BaseApiWrapper<PropertiesRequestWrapper>): Single<BaseApiWrapper<PropertiesWrapper>>

    @POST("/sapi/profile/email?action=save")
    fun saveEmail(@Body request: BaseApiWrapper<EmailRequestWrapper>): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=validate")
    fun sendValidationEmail(): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=confirm")
    fun confirmEmail(@Query("token") token: String): Single<BaseApiWrapper<EmailWrapper>>

}
