/*
 * Holds the nine strings that describe a track, set once in the constructor and read back through
 * getters with no further logic.
 */
package app.media4;

/**
 * Describes an audio track a configuration supplies (the silent track of stories without music):
 * where it is and how the library names it.
 */
public final class AnimationState {
    private final String persistentID;
    private final String globalPersistentID;
    private final String deviceID;
    private final String assetUrl;
    private final String artworkUrl;
    private final String title;
    private final String artist;
    private final String artistId;
    private final String fileName;

    /**
     * Values are stored exactly as given, with no checks, so any of them may be null and callers
     * must expect that.
     */
    public AnimationState(String persistentID, String globalPersistentID, String deviceID, String assetUrl,
                          String artworkUrl, String title, String artist, String artistId, String fileName) {
        this.persistentID = persistentID;
        this.globalPersistentID = globalPersistentID;
        this.deviceID = deviceID;
        this.assetUrl = assetUrl;
        this.artworkUrl = artworkUrl;
        this.title = title;
        this.artist = artist;
        this.artistId = artistId;
        this.fileName = fileName;
    }

    public String getPersistentID() {
        return persistentID;
    }

    public String getGlobalPersistentID() {
        return globalPersistentID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getFileName() {
        return fileName;
    }
}
