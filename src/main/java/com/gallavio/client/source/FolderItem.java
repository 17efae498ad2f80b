/*
 * Media entry for a folder node. The JSON object passed in is parsed into a FolderData, which the
 * folder sync source reads to build a table record.
 */
package com.gallavio.client.source;

import org.json.JSONException;

import json.JsonObject;

import app.media3.AbstractMediaEntry;

public class FolderItem extends AbstractMediaEntry {

    private FolderData folder = null;

    public FolderItem(String path, String name, char mimeType, String dir, JsonObject type, String remote) throws JSONException {
        super(path, name,  mimeType, dir);

        folder = new FolderData(type);
    }

    public FolderData getFolder() {
        return folder;
    }
}
