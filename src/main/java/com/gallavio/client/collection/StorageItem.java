/*
 * Collection item whose values each come from a named column of one storage record, with the
 * column looked up by name on every call.
 */
package com.gallavio.client.collection;

import com.gallavio.client.storage.Record;

public class StorageItem implements CollectionItem {

    protected final Record storage;

    public StorageItem(Record record) {
        this.storage = record;
    }

    @Override
    public String getMediaType() {
        return storage.getString(storage.getColumnIndex("media_type"));
    }

    @Override
    public String getUrl() {
        return storage.getString(storage.getColumnIndex("item_remote_url"));
    }

    @Override
    public String getName() {
        return storage.getString(storage.getColumnIndex("name"));
    }

    @Override
    public long getSize() {
        // Passes 0 as the fallback size, and DetailsFactory shows no size row for 0.
        return storage.getLong(storage.getColumnIndex("size"), 0L);
    }

    @Override
    public String getUserId() {
        return storage.getString(storage.getColumnIndex("owner"));
    }

    @Override
    public long getCreationDate() {
        // The dates are read without the fallback argument that size uses.
        return storage.getLong(storage.getColumnIndex("creation_date"));
    }

    @Override
    public long getModificationDate() {
        return storage.getLong(storage.getColumnIndex("modification_date"));
    }

    /**
     * Returns the record itself, so callers can read its columns directly.
     */
    @Deprecated
    public Record getStorage() {
        return storage;
    }
}
