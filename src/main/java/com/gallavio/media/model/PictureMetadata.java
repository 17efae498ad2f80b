/*
 * Adds a name, size, creation and modification dates and a view url to BaseMetadata, all read by
 * Gson; only the view url, from viewurl, has a getter.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class PictureMetadata extends BaseMetadata {

    @SerializedName("name")
    private String name;

    @SerializedName("size")
    private long size;

    @SerializedName("creationdate")
    private long creationDate;

    @SerializedName("viewurl")
    private String viewurl;

    @SerializedName("modificationdate")
    private long modificationDate;

    public String getViewurl() {
        return viewurl;
    }
}
