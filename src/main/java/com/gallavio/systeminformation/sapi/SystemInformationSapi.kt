/*
 * Retrofit GET endpoint that returns the system information as a one-shot RxJava Single.
 */
package com.gallavio.systeminformation.sapi

import com.gallavio.systeminformation.model.SystemInformation
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET

interface SystemInformationSapi {

    @GET("/sapi/system/information?action=get")
    fun getSystemInformation(): Single<SystemInformation>
}
