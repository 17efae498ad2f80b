package com.gallavio.subscription.model;

import com.gallavio.sapi.BaseApiWrapper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The subscription reply: the user's subscriptions, with the reply times used to judge a cached
 * copy stale.
 */
public class SubscriptionAPIWrapper extends BaseApiWrapper<SubscriptionAPIWrapper.Subscriptions> {

    public static class Subscriptions implements Serializable {
        @SerializedName("subscriptions")
        private List<Subscription> subscriptions;

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }
    }
}
