/*
 * Gson model of the user's subscription: the plan name, the activation, deletion, renewal and
 * status-change values as raw strings, a nested Premium block and a Status enum. Fields are read
 * from lowercase JSON keys and reached through plain getters and setters.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subscription implements Serializable {

    public enum Status implements Serializable {

        @SerializedName("active")
        ACTIVE,

        @SerializedName("canceled")
        CANCELED,

        @SerializedName("migrated")
        MIGRATED,

        @SerializedName("payment_required")
        PAYMENT_REQUIRED,

        @SerializedName("unknown")
        UNKNOWN
    }

    @SerializedName("plan")
    @Expose
    private String plan;

    /**
     * Kept as the raw JSON string; this class does no date parsing.
     */
    @SerializedName("activated")
    @Expose
    private String activated;

    @SerializedName("deletedate")
    private String deleteDate;

    @SerializedName("nextrenewal")
    @Expose
    private String nextrenewal;

    @SerializedName("laststatuschange")
    @Expose
    private String laststatuschange;

    @SerializedName("premium")
    @Expose
    private Premium premium;

    @SerializedName("status")
    @Expose
    private Status status;

    public String getActivated() {
        return activated;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getLaststatuschange() {
        return laststatuschange;
    }

    public String getNextrenewal() {
        return nextrenewal;
    }

    public String getPlan() {
        return plan;
    }

    public Premium getPremium() {
        return premium;
    }

    public Status getStatus() {
        return status;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    public void setLaststatuschange(String laststatuschange) {
        this.laststatuschange = laststatuschange;
    }

    public void setNextrenewal(String nextrenewal) {
        this.nextrenewal = nextrenewal;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPremium(Premium premium) {
        this.premium = premium;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
