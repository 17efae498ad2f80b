/*
 * Retrofit interface for the subscription endpoints: a GET reads the subscription, and two POSTs
 * send a BaseApiWrapper body to confirm a plan change or to fetch a payment URL. Each call returns
 * a Single that emits the parsed reply once or fails.
 */
package com.gallavio.subscription.sapi;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.subscription.model.ConfirmChangePlanRequest;
import com.gallavio.subscription.model.ConfirmChangePlanResponse;
import com.gallavio.subscription.model.PaymentUrl;
import com.gallavio.subscription.model.PaymentUrlRequest;
import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SubscriptionSapi {

    /**
     * The paths begin with a slash, so Retrofit resolves them against the base URL's host and
     * drops any base path.
     */
    @GET("/sapi/subscription?action=get")
    Single<SubscriptionAPIWrapper> getSubscription();

    @POST("/sapi/aoc?action=confirmChangePlan")
    Single<BaseApiWrapper<ConfirmChangePlanResponse>> confirmChangePlan(@Body BaseApiWrapper<ConfirmChangePlanRequest> confirmChangePlan);

    @POST("/sapi/aoc?action=getUserPaymentUrl")
    Single<BaseApiWrapper<PaymentUrl>> getUserPaymentUrl(@Body BaseApiWrapper<PaymentUrlRequest> paymentUrlRequest);
}
