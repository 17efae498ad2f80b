/*
 * Retrofit interface that posts a TrackEventRequest to the client-event track action and returns
 * the raw response body as an RxJava Single.
 */
package com.gallavio.clientevent.sapi

import com.gallavio.clientevent.model.TrackEventRequest
import io.reactivex.rxjava3.core.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface ClientEventSapi {
    @POST("/sapi/client-event?action=track")
    fun trackEvent(@Body event: TrackEventRequest): Single<ResponseBody>
}
