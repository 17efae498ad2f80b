/*
 * Pairs a cover item id, mapped from the JSON key id, with the Boundary rectangle of that cover.
 * Gson fills both fields from a reply, and callers read or replace them through the accessors.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cover implements Serializable {

    @Expose
    @SerializedName("id")
    private long coverItemId;

    @Expose
    @SerializedName("boundary")
    private Boundary boundary;

    public Boundary getBoundary() {
        return boundary;
    }

    public long getCoverItemId() {
        return coverItemId;
    }

    public void setBoundary(Boundary boundary) {
        this.boundary = boundary;
    }

    public void setCoverItemId(Long coverItemId) {
        this.coverItemId = coverItemId;
    }

}
