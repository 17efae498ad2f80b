package com.gallavio.media.model;

/**
 * An Item of media type Picture.
 */
public class Picture extends Item {

    /**
     * Presets the media type, as Video does; Gson overwrites it from the JSON.
     */
    public Picture() {
        setMediatype(MediaType.Picture);
    }
}
