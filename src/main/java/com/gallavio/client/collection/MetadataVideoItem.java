/*
 * Video item built on JSON properties. The duration comes from the metadata object, and the
 * playback fields come straight from the properties.
 */
package com.gallavio.client.collection;

import json.JsonObject;

public class MetadataVideoItem extends CollectionItemProperties implements VideoItem {

    public MetadataVideoItem(JsonObject object) {
        super(object);
    }

    @Override
    public boolean isPlayable() {
        // Always false, whatever the playback fields hold.
        return false;
    }

    @Override
    public int getDuration() {
        JsonObject metadata = getMetadata();
        if (metadata != null) {
            // Gives 0 when there is no metadata object; otherwise getInt is called with 0 as its
            // default.
            return metadata.getInt("duration", 0);
        }
        return 0;
    }

    @Override
    public String getPlaybackUrl() {
        return properties.getNullableString("playbackurl");
    }

    @Override
    public String getTranscodingStatus() {
        return properties.getNullableString("transcodingstatus");
    }

    @Override
    public String getPlaybackContentType() {
        return properties.getNullableString("playbackcontenttype");
    }
}
