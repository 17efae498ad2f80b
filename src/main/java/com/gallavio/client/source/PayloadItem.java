/*
 * Media entry that carries a MediaItem2 payload, either given directly or built from a JSON object
 * and a name. payloadKey is copied from the payload's media type at construction and is null when
 * there is no payload.
 */
package com.gallavio.client.source;

import org.json.JSONException;

import json.JsonObject;

import app.media3.AbstractMediaEntry;
import app.media3.MediaItem2;

public class PayloadItem extends AbstractMediaEntry {

    private MediaItem2 payload;
    private String payloadKey;

    /**
     * Builds the payload from the JSON and the name, then delegates, so payloadKey is set the same
     * way as in the other constructor.
     */
    public PayloadItem(String path, String type, char thumbnail, String caption, JsonObject key, String name) throws JSONException {
        this(path, type, thumbnail, caption, new MediaItem2(key, name));
    }

    public MediaItem2 getPayload() {
        return payload;
    }

    public String getPayloadKey() {
        return payloadKey;
    }

    public PayloadItem(String path, String type, char thumbnail, String caption, MediaItem2 item) {
        super(path, type, thumbnail, caption);
        this.payload = item;
        payloadKey = item != null ? item.getMediaType() : null;
    }
}
