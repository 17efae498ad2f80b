/*
 * Picture item whose width, height and device model are read as strings from the item's EXIF JSON
 * object. Each gives null when there is no EXIF object.
 */
package com.gallavio.client.collection;

import json.JsonObject;

public class ExifPictureItem extends CollectionItemProperties implements PictureMetadata2 {

    public ExifPictureItem(JsonObject o) {
        super(o);
    }

    @Override
    public String getHeight() {
        JsonObject exif = getExif();
        if (exif != null) {
            // optString with a null default gives null for an absent key, which matches the case
            // with no EXIF object.
            return exif.optString("Exif Image Length", null);
        }
        return null;
    }

    @Override
    public String getWidth() {
        JsonObject exif = getExif();
        if (exif != null) {
            return exif.optString("Exif Image Width", null);
        }
        return null;
    }

    @Override
    public String getDeviceModel() {
        JsonObject exif = getExif();
        if (exif != null) {
            return exif.optString("Model", null);
        }
        return null;
    }
}
