package com.gallavio.subscription.model;

import json.Expose;
import json.SerializedName;

import java.io.Serializable;

/**
 * This is serialized as {"subscription":{"transactionId":"..."}}, so the JSON key differs from the
 * field name.
 */
public class ConfirmChangePlanRequest implements Serializable {

    @SerializedName("subscription")
    @Expose
    private final TransactionId transactionId;

    public ConfirmChangePlanRequest(TransactionId transactionId) {
        this.transactionId = transactionId;
    }
}
