/*
 * Extends Item with video data read from JSON: a VideoMetadata object, a playback url with its
 * content type, and a transcoding status, each mapped from the key named on its field.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class Video extends Item {

    @SerializedName("metadata")
    private VideoMetadata videometadata;

    @SerializedName("playbackurl")
    private String playbackurl;

    @SerializedName("playbackcontenttype")
    private String playbackMimeType;

    @SerializedName("transcodingstatus")
    private String transcodingstatus;

    /**
     * Presets the media type to Video. Gson calls this no-arg constructor before filling fields,
     * so a mediatype or type key in the JSON still overrides the preset.
     */
    public Video() {
        setMediatype(MediaType.Video);
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public String getPlaybackurl() {
        return playbackurl;
    }

    public String getTranscodingstatus() {
        return transcodingstatus;
    }

    public VideoMetadata getVideometadata() {
        return videometadata;
    }

    public void setPlaybackMimeType(String playbackMimeType) {
        this.playbackMimeType = playbackMimeType;
    }

    public void setPlaybackurl(String playbackurl) {
        this.playbackurl = playbackurl;
    }

    public void setTranscodingstatus(String transcodingstatus) {
        this.transcodingstatus = transcodingstatus;
    }

    public void setVideometadata(VideoMetadata videometadata) {
        this.videometadata = videometadata;
    }
}
