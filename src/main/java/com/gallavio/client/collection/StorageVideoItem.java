/*
 * Video item read from a storage record. Its duration comes from a column, MediaMetadataUtils
 * decides whether it is playable, and it has no playback fields.
 */
package com.gallavio.client.collection;

import app.mediametadata.MediaMetadataUtils;
import com.gallavio.client.storage.Record;

public class StorageVideoItem extends StorageItem implements VideoItem {

    public StorageVideoItem(Record record) {
        super(record);
    }

    @Override
    public boolean isPlayable() {
        return MediaMetadataUtils.isMovie(storage);
    }

    /**
     * Returns 0 when storage.isNull(key) is true. Larger stored values are narrowed to int.
     */
    @Override
    public int getDuration() {
        int key = storage.getColumnIndex("duration");
        if (!storage.isNull(key)) {
            return (int) storage.getLong(key);
        }
        return 0;
    }

    /**
     * A stored video has no playback URL, transcoding status or content type, so these three
     * methods always return null.
     */
    @Override
    public String getPlaybackUrl() {
        return null;
    }

    @Override
    public String getTranscodingStatus() {
        return null;
    }

    @Override
    public String getPlaybackContentType() {
        return null;
    }
}
