/*
 * Retrofit interface for the two mobile-connect calls: validate posts a wrapped JSON body holding
 * code and state and yields ValidateTokens, and login posts form-encoded key, state and keytype
 * fields and yields the session id and validation key. Each call returns an RxJava Single, so
 * nothing is sent until it is subscribed.
 */
package com.gallavio.mobileconnect.sapi;

import com.gallavio.mobileconnect.model.LoginResponse;
import com.gallavio.mobileconnect.model.MobileConnectValidateRequest;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MobileConnectSapi {

    @POST("/sapi/credential/mobileconnect?action=validate")
    Single<BaseApiWrapper<ValidateTokens>> validate(@Body BaseApiWrapper<MobileConnectValidateRequest> request);

    @POST("/sapi/login/mobileconnect?action=login")
    @FormUrlEncoded
    Single<BaseApiWrapper<LoginResponse>> login(
            @Field("key") String key,
            @Field("state") String state,
            @Field("keytype") String keyType
    );
}
