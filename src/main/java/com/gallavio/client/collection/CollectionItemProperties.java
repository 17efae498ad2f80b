/*
 * Adapts a JSON object of properties to CollectionItem, with each getter reading one fixed key
 * from that object. String getters use getNullableString, and the numeric getters pass 0 as the
 * fallback value. The static propertyNames array is a public, mutable list of key names and is
 * built once when the class loads.
 */
package com.gallavio.client.collection;

import json.JsonArray;
import json.JsonObject;

/**
 * Collection item whose values are read from a JSON object of properties.
 */
public class CollectionItemProperties implements CollectionItem {

    // Names of the properties of a collection item
    public static JsonArray propertyNames;
    static {
        propertyNames = new JsonArray();
        propertyNames.add("name");
        propertyNames.add("size");
        propertyNames.add("modificationdate");
        propertyNames.add("creationdate");
        propertyNames.add("origin");
        propertyNames.add("url");
        propertyNames.add("exif");
        propertyNames.add("videometadata");
        propertyNames.add("playbackurl");
        propertyNames.add("transcodingstatus");
        propertyNames.add("audiometadata");
    }

    /**
     * Stored as the reference handed to the constructor, so later changes to that JSON object show
     * through every getter and through the subclass accessors below.
     */
    protected final JsonObject properties;

    public CollectionItemProperties(JsonObject properties) {
        this.properties = properties;
    }

    @Override
    public String getMediaType() {
        return properties.getNullableString("mediatype");
    }

    @Override
    public String getUrl() { return properties.getNullableString("url");}

    @Override
    public String getName() {
        return properties.getNullableString("name");
    }

    @Override
    public long getSize() {
        // A missing size reads as 0, so callers cannot tell an absent size from an empty item.
        return properties.getLong("size", 0);
    }

    @Override
    public String getUserId() {
        return properties.getNullableString("userid");
    }

    @Override
    public long getCreationDate() {
        return properties.getLong("creationdate", 0);
    }

    @Override
    public long getModificationDate() {
        return properties.getLong("modificationdate", 0);
    }

    /**
     * Protected accessors let subclasses read nested objects; they use optJsonObject with the keys
     * "exif" and "metadata".
     */
    protected JsonObject getExif() {
        return properties.optJsonObject("exif");
    }

    protected JsonObject getMetadata() {
        return properties.optJsonObject("metadata");
    }
}
