package com.gallavio.media.model;

/**
 * An Item of media type Music.
 */
public class Track extends Item {

    /**
     * Presets the media type, as Video does; Gson overwrites it from the JSON.
     */
    public Track() {
        setMediatype(MediaType.Music);
    }
}
