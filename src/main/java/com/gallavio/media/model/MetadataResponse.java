/*
 * Holds the PictureMetadata list read from the JSON key pictures and a media server url read from
 * mediaserverurl. Both stay null when their keys are absent, and setters let callers replace
 * either one.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MetadataResponse implements Serializable {

    @SerializedName("pictures")
    private List<PictureMetadata> picture;

    @SerializedName("mediaserverurl")
    private String mediaServerUrl;

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public List<PictureMetadata> getPicture() {
        return picture;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        this.mediaServerUrl = mediaServerUrl;
    }

    public void setPicture(List<PictureMetadata> picture) {
        this.picture = picture;
    }
}
