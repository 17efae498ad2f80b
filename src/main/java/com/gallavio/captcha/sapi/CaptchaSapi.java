/*
 * Retrofit interface declaring one GET call that fetches captcha details inside the shared API
 * envelope.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CaptchaSapi {
    @GET("/sapi/system/captcha?action=get&mobile=true")
    Call<BaseApiWrapper<CaptchaWrapper>> getCaptchaUrl();
}
