package com.gallavio.client.source;

import com.gallavio.client.storage.Record;

import app.mediametadata.MediaMetadataUtils;

/**
 * The reference of a local item sent with a single-item fetch: its name and size, or null
 * without a record.
 */
final class ItemReference {

    private ItemReference() {
    }

    static String build(Record item) {
        if (item == null) {
            return null;
        }
        return MediaMetadataUtils.getItemName(item) + ":" + MediaMetadataUtils.getSize(item);
    }
}
