/*
 * Gson-serialized holder for one transaction id, written under the JSON key "transactionId";
 * ConfirmChangePlanRequest nests it under "subscription".
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionId implements Serializable {

    @SerializedName("transactionId")
    @Expose
    private final String transactionId;

    public TransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
