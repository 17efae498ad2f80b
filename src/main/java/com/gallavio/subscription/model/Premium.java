/*
 * Gson model of a premium block: an enabled flag and from/to values kept as raw strings, each with
 * a getter and setter. enabled is boxed, so it is null when the JSON leaves it out.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Premium implements Serializable {

    @SerializedName("enabled")
    @Expose
    private Boolean enabled;

    @SerializedName("from")
    @Expose
    private String from;

    @SerializedName("to")
    @Expose
    private String to;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
