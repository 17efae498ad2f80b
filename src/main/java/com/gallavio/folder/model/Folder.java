/*
 * Gson-mapped folder entry from a folder listing. Only expiry, the magic flag and the name can be
 * changed after deserialization.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Folder implements Serializable {

    /**
     * Primitive fields (date, expires, id, magic) read as 0 or false when their key is missing
     * from the JSON.
     */
    @SerializedName("date")
    private long date;

    @SerializedName("devicename")
    private String deviceName;

    @SerializedName("expires")
    private long expires;

    @SerializedName("id")
    private long id;

    /**
     * Boxed Long, so an entry without "linkid" keeps null rather than 0.
     */
    @SerializedName("linkid")
    private Long linkid;

    @SerializedName("magic")
    private boolean magic;

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    public long getDate() {
        return date;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getExpires() {
        return expires;
    }

    public long getId() {
        return id;
    }

    public Long getLinkid() {
        return linkid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isMagic() {
        return magic;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setMagic(boolean magic) {
        this.magic = magic;
    }

    public void setName(String name) {
        this.name = name;
    }
}
