/*
 * Reply to a plan-change confirmation: Gson reads the updated Subscription from the "subscription"
 * key, and getSubscription hands it to callers.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmChangePlanResponse implements Serializable {

    @SerializedName("subscription")
    @Expose
    private final Subscription subscription;

    public ConfirmChangePlanResponse(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
