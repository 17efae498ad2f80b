/*
 * Holds one subscription plan as Gson reads it from JSON: names and display text, price with
 * currency and billing period, quota, payment type, a package list and several flags. Each field
 * maps to a lowercase JSON key through @SerializedName and is reached through a getter and setter.
 * Two getters derive a value instead of returning a field as stored: getNolimit turns a missing
 * flag into false, and isCurrentPlan compares the message code with a fixed code.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Plan implements Serializable {

    /**
     * Known values for the period field; period is a free string, so nothing here limits it to
     * these two.
     */
    public static final String SUBSCRIPTION_PERIOD_MONTH = "month";
    public static final String SUBSCRIPTION_PERIOD_FOREVER = "forever";
    /**
     * The message code that isCurrentPlan treats as marking the user's current plan.
     */
    public static final String SUBSCRIPTION_CURRENT_PLAN_MESSAGE_CODE = "NA-000";

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("messagecode")
    @Expose
    private String messagecode;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("displayname")
    @Expose
    private String displayname;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("price")
    @Expose
    private Double price;

    @SerializedName("currency")
    @Expose
    private String currency;

    @SerializedName("period")
    @Expose
    private String period;

    @SerializedName("quota")
    @Expose
    private String quota;

    @SerializedName("nolimit")
    @Expose
    private Boolean nolimit;

    @SerializedName("businessvalue")
    @Expose
    private Integer businessvalue;

    /**
     * Named with an underscore because default is a Java keyword; the JSON key stays "default".
     */
    @SerializedName("default")
    @Expose
    private Boolean _default;

    @SerializedName("activateable")
    @Expose
    private Boolean activateable;

    @SerializedName("premium")
    @Expose
    private Boolean premium;

    @SerializedName("paymenttype")
    @Expose
    private String paymentType;

    /**
     * Stays null, not an empty list, when the JSON has no packages key, so callers of getPackages
     * must handle null.
     */
    @SerializedName("packages")
    @Expose
    private List<String> packages = null;

    /**
     * Primitive with initial value true: Gson builds Plan through its implicit no-arg constructor,
     * so a reply without this key leaves auto renewal on, while boxed fields such as nolimit stay
     * null.
     */
    @SerializedName("isautorenewal")
    @Expose
    private boolean isAutoRenewal = true;

    public Boolean getActivateable() {
        return activateable;
    }

    public Integer getBusinessvalue() {
        return businessvalue;
    }

    public String getCurrency() {
        return currency;
    }

    public Boolean getDefault() {
        return _default;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getMessage() {
        return message;
    }

    public String getMessagecode() {
        return messagecode;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes with a null check: a null or a false nolimit both give false, so only an explicit
     * true in the JSON reports no limit.
     */
    public boolean getNolimit() {
        return (nolimit != null && nolimit);
    }

    public List<String> getPackages() {
        return packages;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPeriod() {
        return period;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Double getPrice() {
        return price;
    }

    public String getQuota() {
        return quota;
    }

    public boolean isAutoRenewal() {
        return isAutoRenewal;
    }

    /**
     * The constant comes first in equals, so a null message code gives false instead of a
     * NullPointerException; for example "NA-000" gives true and "NA-001" gives false.
     */
    public boolean isCurrentPlan() {
        return Plan.SUBSCRIPTION_CURRENT_PLAN_MESSAGE_CODE.equals(getMessagecode());
    }

    public void setActivateable(Boolean activateable) {
        this.activateable = activateable;
    }

    public void setAutoRenewal(boolean autoRenewal) {
        isAutoRenewal = autoRenewal;
    }

    public void setBusinessvalue(Integer businessvalue) {
        this.businessvalue = businessvalue;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessagecode(String messagecode) {
        this.messagecode = messagecode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNolimit(Boolean nolimit) {
        this.nolimit = nolimit;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }
}
