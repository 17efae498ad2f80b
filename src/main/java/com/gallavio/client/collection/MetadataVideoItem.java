package com.gallavio.client.collection;

public class MetadataVideoItem extends CollectionItemProperties implements VideoItem {

    public MetadataVideoItem(ob.c_2 object) {
        super(object);
    }

    /**
     * Always false for metadata-backed videos, unlike StorageVideoItem.
     */
    @Override
    public boolean isPlayable() {
        return false;
    }

    @Override
    public int getDuration() {
        // Returns 0 when there is no metadata object.
        ob.c_2 metadata = getMetadata();
        if (metadata != null) {
            return metadata.n("duration");
        }
        return 0;
    }

    /**
     * Playback fields are read from the top-level object, not from the metadata object.
     */
    @Override
    public String getPlaybackUrl() {
        return json.t("playbackurl");
    }

    @Override
    public String getTranscodingStatus() {
        return json.t("transcodingstatus");
    }

    @Override
    public String getPlaybackContentType() {
        return json.t("playbackcontenttype");
    }
}
