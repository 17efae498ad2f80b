package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One thumbnail of a media item as the server lists it: where to get it, its etag and its
 * dimensions (0 when unknown).
 */
public class Thumbnail implements Serializable {

    @SerializedName("url")
    private String url;
    @SerializedName("etag")
    private String etag;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("size")
    private int size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }
}
