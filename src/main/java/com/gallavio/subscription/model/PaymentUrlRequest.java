/*
 * Request body for getUserPaymentUrl: Gson writes the given Subscription under the key
 * "subscription", inside the BaseApiWrapper that the call sends.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrlRequest implements Serializable {

    @SerializedName("subscription")
    @Expose
    private final Subscription subscription;

    public PaymentUrlRequest(Subscription subscription) {
        this.subscription = subscription;
    }
}
