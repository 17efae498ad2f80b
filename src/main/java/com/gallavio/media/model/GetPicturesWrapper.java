/*
 * Carries the Picture list read from the JSON key pictures; the list stays null when the reply has
 * no such key.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetPicturesWrapper implements Serializable {

    @Expose
    @SerializedName("pictures")
    private List<Picture> pictures = null;

    public List<Picture> getPictures() {
        return pictures;
    }
}
