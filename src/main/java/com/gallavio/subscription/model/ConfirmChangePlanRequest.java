/*
 * Request body for confirming a plan change: Gson writes the TransactionId under the key
 * "subscription", giving {"subscription":{"transactionId":...}}.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmChangePlanRequest implements Serializable {

    @SerializedName("subscription")
    @Expose
    private final TransactionId transactionId;

    public ConfirmChangePlanRequest(TransactionId transactionId) {
        this.transactionId = transactionId;
    }
}
