/*
 * Reply carrying the payment page address that the server sends under "userPaymentUrl";
 * SubscriptionSapi.getUserPaymentUrl delivers it inside a BaseApiWrapper.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrl implements Serializable {

    @SerializedName("userPaymentUrl")
    @Expose
    private String userPaymentUrl;

    public PaymentUrl(String userPaymentUrl) {
        this.userPaymentUrl = userPaymentUrl;
    }

    public String getUserPaymentUrl() {
        return userPaymentUrl;
    }
}
