package com.gallavio.client.collection;

import com.gallavio.client.storage.Record;

public class StoragePictureItem extends StorageItem implements PictureMetadata2 {

    public StoragePictureItem(Record record) {
        super(record);
    }

    /**
     * The stored number becomes its decimal string, so 3000 becomes "3000". Returns null when
     * storage.isNull(key) is true.
     */
    @Override
    public String getHeight() {
        int key = storage.getColumnIndex("exif_height");
        if (!storage.isNull(key)) {
            return String.valueOf(storage.getLong(key));
        }
        return null;
    }

    /**
     * Same conversion as height: a number becomes a decimal string, or null when storage.isNull(key) is
     * true.
     */
    @Override
    public String getWidth() {
        int key = storage.getColumnIndex("exif_width");
        if (!storage.isNull(key)) {
            return String.valueOf(storage.getLong(key));
        }
        return null;
    }

    @Override
    public String getDeviceModel() {
        return storage.getString(storage.getColumnIndex("exif_device_model"));
    }

}
