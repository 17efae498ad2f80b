/*
 * Describes a file read from JSON: its name, url, modification date and folder id, on top of the
 * id inherited from BaseMetadata. Equality and hashing both rest on that inherited id, so two
 * instances carrying the same id count as one entry in sets and maps.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class FileMetadata extends BaseMetadata {

    @SerializedName("name")
    private String fileName;

    @SerializedName("url")
    private String url;

    @SerializedName("modificationdate")
    private long lastModificationDate;

    @SerializedName("folder")
    private long folderId;

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (!(object instanceof FileMetadata)) {
            return false;
        }
        FileMetadata fr = (FileMetadata) object;
        // Two instances are equal only when their ids match and are non-null; with a null id an
        // instance equals only itself, through the identity check above.
        return getId() != null && getId().equals(fr.getId());
    }

    public String getFileName() {
        return fileName;
    }
    public long getFolderId() { return folderId; }

    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Kept in step with equals: the id's hash when an id is set, otherwise the superclass hash.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        } else {
            return getId().hashCode();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setLastModificationDate(long lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
