/*
 * Holds one folder's metadata, filled either from a local id and a name or from a JSON object. The
 * JSON constructor maps "id" to the guid, turns the "magic" flag into type 1 or 0, defaults the
 * date to 0 and copies the "mediatypes" array into a string array. Equality uses only the local id
 * and the name.
 */
package com.gallavio.client.source;

import json.JsonArray;
import json.JsonObject;

public class FolderData {

    private long syncState;
    private long localId;
    private String name;
    private String guid;
    private String deviceName;
    private String status;
    private long type;
    private String parentId;
    private long lastUpdate;
    private String[] mediaTypes;

    public FolderData(long localId, String name) {
        this.localId = localId;
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getGuid() {
        return guid;
    }

    public long getLocalId() {
        return localId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String[] getMediaTypes() {
        return mediaTypes;
    }

    /**
     * Compares the local id and the name only; guid, device and the other fields are ignored. This
     * object's name must be non-null, since equals is called on it.
     */
    @Override
    public boolean equals(Object other) {
        boolean equals = true;
        if (other == this) return true;

        equals = other instanceof FolderData;

        if (equals) {
            FolderData that = (FolderData)other;

            equals = that.getLocalId() == this.getLocalId() && this.getName().equals(that.getName());
        }

        return  equals;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getStatus() {
        return status;
    }

    public long getType() {
        return type;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public void setSyncState(long syncState) {
        this.syncState = syncState;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String toString() {
        return "Folder [id=" + localId + ", name=" + name + " device= " + deviceName + " ]";
    }

    /**
     * A null object leaves every field at its default, so the name stays null. The local id is not
     * read from JSON here and stays 0.
     */
    public FolderData(JsonObject json) {
        if (json == null) return;

        this.name = json.getNullableString("name");
        this.guid = json.getNullableString("id");
        this.deviceName = json.getNullableString("devicename");
        this.status = json.getNullableString("status");

        boolean magic = json.getBoolean("magic", false);
        // For example, {"magic": true} gives type 1, while false or a missing key gives 0.
        this.type = magic ? 1L : 0L;

        this.parentId = json.getString("parentid", null);
        this.lastUpdate = json.getLong("date", 0L);

        // When the key is absent, mediaTypes stays null rather than becoming an empty array.
        JsonArray mediaTypes = json.optArray("mediatypes");
        if (mediaTypes != null) {
            this.mediaTypes = new String[mediaTypes.length()];
            for (int i = 0; i < mediaTypes.length(); i++) {
                this.mediaTypes[i] = mediaTypes.optString(i);
            }
        }
    }
}
