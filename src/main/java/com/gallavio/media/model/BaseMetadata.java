package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What every entry of a metadata response has: the item's id.
 */
public class BaseMetadata implements Serializable {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
