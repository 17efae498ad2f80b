/*
 * Audio item backed by JSON properties. It reads album, artist and title from the item's metadata
 * object and falls back to the file name when the title is missing.
 */
package com.gallavio.client.collection;

import json.JsonObject;

import com.gallavio.util.StringUtil;

public class AudioItem extends CollectionItemProperties implements AudioCollectionItem {

    public AudioItem(JsonObject object) {
        super(object);
    }

    /**
     * Gives null both when there is no metadata object and when the key is absent, so callers see
     * a single null case.
     */
    private String readProperty(final String key) {
        final JsonObject metadata = getMetadata();
        if (metadata == null) {
            return null;
        }

        if (!metadata.has(key)) {
            return null;
        }

        return metadata.getNullableString(key);
    }

    @Override
    public String getAlbum() {
        return readProperty("album");
    }

    @Override
    public String getArtist() {
        return readProperty("artist");
    }

    @Override
    public String getTitle() {
        String title = readProperty("title");
        // A blank or missing metadata title falls back to the item name with its last extension
        // stripped. A blank name leaves the title as it was read.
        if (StringUtil.isBlank(title)) {
            String name = getName();
            if (StringUtil.isNotBlank(name)) {
                title = StringUtil.stripLastExtension(name);
            }
        }
        // it is guaranteed that title is never null
        return title == null ? "" : title;
    }
}
