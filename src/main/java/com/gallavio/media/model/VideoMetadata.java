package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "metadata" part of a video item: its length and frame size.
 */
public class VideoMetadata implements Serializable {

    @SerializedName("duration")
    private long duration;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
