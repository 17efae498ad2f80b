package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a media item came from: the origin's name, with its link and path when it has them.
 */
public class Origin implements Serializable {

    @SerializedName("name")
    private String name;
    @SerializedName("link")
    private String link;
    @SerializedName("path")
    private String path;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getPath() {
        return path;
    }
}
