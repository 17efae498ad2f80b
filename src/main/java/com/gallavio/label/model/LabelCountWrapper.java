/*
 * Receives a JSON reply with success and count keys; only count has accessors, and it stays null
 * when the key is absent.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LabelCountWrapper implements Serializable {

    @SerializedName("success")
    private String success;

    @SerializedName("count")
    private Integer count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
