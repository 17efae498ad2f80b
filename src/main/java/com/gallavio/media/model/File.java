package com.gallavio.media.model;

/**
 * An Item of media type File.
 */
public class File extends Item {

    /**
     * Presets the media type, as Video does; Gson overwrites it from the JSON.
     */
    public File() {
        setMediatype(MediaType.File);
    }
}
