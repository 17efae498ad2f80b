/*
 * Base model shared by media entries such as Video, filled by Gson from the JSON keys named in its
 * annotations. Beside server fields like id, dates, size, origin and thumbnails, it keeps a list
 * of ClientProperty entries, which isMovie scans to decide whether the item is flagged as a movie.
 * The nested MediaType enum maps the wire strings to constants, for Gson through its annotations
 * and for callers through from, which parses a string by hand.
 */
package com.gallavio.media.model;

import com.gallavio.upload.model.ClientProperty;
import com.gallavio.upload.model.SupportedClientProperty;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Item implements Serializable {

    @SerializedName("id")
    private long guid = -1;

    @SerializedName("name")
    private String name;

    @SerializedName("date")
    private long date;

    /**
     * Gson reads this from either the mediatype key or the alternate type key, and writes it back
     * under mediatype. If both keys appear, the last one read wins; the strings map to constants
     * through the annotations on MediaType.
     */
    @SerializedName(alternate = "type", value = "mediatype")
    private MediaType mediatype;

    @SerializedName("size")
    private long size;

    @SerializedName("origin")
    private Origin origin;

    @SerializedName("thumbnails")
    private Thumbnail[] thumbnails;

    @SerializedName("userid")
    private String userid;

    @SerializedName("creationdate")
    private long creationdate;

    @SerializedName("modificationdate")
    private long modificationdate;

    @SerializedName("uploaded")
    private long uploadeddate;

    @SerializedName("mime")
    private String mime;

    @SerializedName("folderid")
    private long folderId;

    @SerializedName("etag")
    private String etag;

    @SerializedName("status")
    private String status;

    private String url;

    private String localUri;

    @SerializedName("favorite")
    private boolean isFavorite;

    /**
     * Starts as an empty list so addClientProperty can append without a null check;
     * setClientProperties may still replace it with null.
     */
    private List<ClientProperty> clientProperties = new ArrayList<ClientProperty>();

    public void addClientProperty(ClientProperty clientProperty) {
        clientProperties.add(clientProperty);
    }

    public List<ClientProperty> getClientProperties() {
        return clientProperties;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public long getDate() {
        return date;
    }

    public String getEtag() {
        return etag;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getGuid() {
        return guid;
    }

    public String getLocalUri() {
        return localUri;
    }

    public MediaType getMediatype() {
        return mediatype;
    }

    public String getMime() {
        return mime;
    }

    public long getModificationdate() {
        return modificationdate;
    }

    public String getName() {
        return name;
    }

    public Origin getOrigin() {
        return origin;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public Thumbnail[] getThumbnails() {
        return thumbnails;
    }

    public long getUploadeddate() {
        return uploadeddate;
    }

    public String getUrl() {
        return url;
    }

    public String getUserid() {
        return userid;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Returns true only when the first property whose name equals
     * SupportedClientProperty.IS_MOVIE's name holds "true", ignoring case. Later properties with
     * that name are ignored, and no match, an empty list or a null list give false. For example a
     * value of "TRUE" gives true, while "yes" gives false.
     */
    public boolean isMovie() {
        if(clientProperties == null){
            return false;
        }
        for(ClientProperty property: getClientProperties()){
            if(property.getName().equals(SupportedClientProperty.IS_MOVIE.getPropertyName())){
                return "true".equalsIgnoreCase(property.getValue());
            }
        }
        return false;
    }

    /**
     * Replaces the list wholesale, storing the caller's list itself, so later addClientProperty
     * calls append to that same list.
     */
    public void setClientProperties(List<ClientProperty> clientProperties) {
        this.clientProperties = clientProperties;
    }

    public void setCreationdate(long creationdate) {
        this.creationdate = creationdate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public void setMediatype(MediaType mediatype) {
        this.mediatype = mediatype;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setModificationdate(long modificationdate) {
        this.modificationdate = modificationdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThumbnails(Thumbnail[] thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setUploadeddate(long uploadeddate) {
        this.uploadeddate = uploadeddate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public enum MediaType implements Serializable {
        @SerializedName("picture") Picture("picture"),
        @SerializedName("video") Video("video"),
        @SerializedName("file") File("file"),
        @SerializedName("audio") Music("audio");

        private final String value;

        MediaType(String value) {
            this.value = value;
        }

        /**
         * Maps a wire string to its constant by exact, case-sensitive match: "audio" gives Music,
         * while "Picture" or any unknown string throws IllegalArgumentException, and null throws
         * NullPointerException from the switch.
         */
        public static MediaType from(String type) {
            switch (type) {
                case "picture":
                    return MediaType.Picture;
                case "video":
                    return MediaType.Video;
                case "file":
                    return MediaType.File;
                case "audio":
                    return MediaType.Music;
            }
            throw new IllegalArgumentException("Unknown media type value");
        }

        public String getValue() {
            return value;
        }
    }
}
