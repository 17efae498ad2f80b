/*
 * Builds a read-only view of one media record from a JSON object. The constructor stores the
 * source id and runs parseAll, which fills core fields, then origin, thumbnails, metadata and exif
 * in that order. Getters return the parsed fields and there are no setters, so each object
 * reflects the JSON as it was at construction. Thumbnails start as an empty array, while origin,
 * metadata and exif stay null unless their entries are found.
 */
package app.media3;

import com.gallavio.json.JsonParserImpl;
import com.gallavio.media.model.Thumbnail;
import org.json.JSONException;

import java.util.Enumeration;
import java.util.Hashtable;

import json.JsonArray;
import json.JsonObject;

public class MediaItem2 {

    private String id;
    private String name;
    /**
     * Key/value pairs copied from the metadata object, each value read as a string; stays null
     * unless a metadata object is found.
     */
    private Hashtable metadata;
    private Hashtable exif;
    private String etag;
    private Long creationDate;
    private Long modificationDate;
    private Long date;
    private Long postingDate;
    /**
     * Starts empty rather than null, so callers can iterate even when the JSON has no thumbnails.
     */
    private Thumbnail[] thumbnails = new Thumbnail[0];
    private String url;
    private String playbackUrl;
    private String playbackContentType;
    private String category;
    private String folder;
    private String userId;
    private boolean favorite;
    private Long size;
    private String mediaType;
    private String status;
    private String transcodingStatus;
    private Origin origin;
    private JsonArray clientProperties;
    private Long uploaded;
    private String sourceId;

    /**
     * Any JSONException from the parse steps propagates out of the constructor, so no object is
     * returned for bad input.
     */
    public MediaItem2(JsonObject obj, String sourceId) throws JSONException {
        this.sourceId = sourceId;
        parseAll(obj);
    }

    private  void parseExif(JsonObject obj)
        throws JSONException {

        JsonObject exifObj = obj.getJsonObject("exif");
        if (exifObj != null) {

            exif = new Hashtable();

            // Every key is copied, and each value goes through getString, so the map holds only
            // strings.
            Enumeration en = exifObj.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();

                String value = exifObj.getString(key);
                exif.put(key, value);
            }
        }
    }

    private void parseAll(JsonObject obj)
        throws JSONException {

        parseCore(obj);
        parseOrigin(obj);
        parseThumbnails(obj);

        parseMetadata(obj);

        parseExif(obj);
    }

    private void parseCore(JsonObject obj)
            throws JSONException {

        // id is the one core field read with plain getString rather than a nullable accessor or
        // one with a default.
        this.id = obj.getString("id");

        this.name = obj.getNullableString("name");

        this.url = obj.getNullableString("url");

        // Uses getStringOrDefault with null as the default, so an absent playback URL leaves the
        // field null.
        this.playbackUrl = obj.getStringOrDefault("playbackurl", null);

        this.playbackContentType = obj.getNullableString("playbackcontenttype");

        this.etag = obj.getNullableString("etag");

        this.creationDate = obj.getNullableLong("creationdate");

        this.modificationDate = obj.getNullableLong("modificationdate");

        this.date = obj.getNullableLong("date");

        // Without a posting date, fall back to the date field
        if (obj.has("postingdate")) {
            // Example: JSON with date 1000 and no postingdate gives postingDate 1000; with
            // postingdate 2000 present it gives 2000 regardless of date.
            this.postingDate = obj.getLong("postingdate");
        } else {
            this.postingDate = this.date;
        }

        this.size = obj.getNullableLong("size");

        // A missing favorite key reads as false.
        this.favorite = obj.getBooleanOrDefault("favorite", false);

        this.status = obj.getNullableString("status");

        this.folder = obj.getNullableString("folder");

        this.mediaType = obj.getNullableString("mediatype");

        this.userId = obj.getNullableString("userid");

        this.transcodingStatus = obj.getNullableString("transcodingstatus");

        this.uploaded = obj.getNullableLong("uploaded");

        // Kept as the raw JSON array and exposed unchanged by getClientProperties.
        this.clientProperties = obj.getJsonArray("clientproperties");
    }

    private void parseMetadata(JsonObject obj)
        throws JSONException {

        JsonObject metadataObj = obj.getJsonObject("metadata");
        if(metadataObj != null){

            metadata = new Hashtable();

            // Same copy loop as parseExif: every value is read through getString.
            Enumeration en = metadataObj.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();

                String value = metadataObj.getString(key);
                metadata.put(key, value);
            }
        }
    }

    private void parseOrigin(JsonObject obj)
        throws JSONException {
        if(obj.has("origin")){
            // Origin is built only when the key exists; otherwise origin stays null and
            // getOriginName returns null.
            this.origin = new Origin(obj.getObject("origin"));
        }
    }

    private void parseThumbnails(JsonObject obj)
            throws JSONException {
        if (obj.has("thumbnails")) {
            JsonArray thumbnailsObj = obj.getArray("thumbnails");

            if(thumbnailsObj != null){

                // Sized to the JSON array, so an empty thumbnails array replaces the default with
                // another empty array; slots are filled in index order.
                this.thumbnails = new Thumbnail[thumbnailsObj.size()];

                for(int i=0; i< thumbnailsObj.size(); i++){

                    JsonObject thumbnailObj = thumbnailsObj.getJsonObject(i);
                    // A slot holds null if parseThumbnail's conversion returns null.
                    this.thumbnails[i] = parseThumbnail(thumbnailObj);
                }
            }
        }
    }

    private Thumbnail parseThumbnail(JsonObject obj) {
        // Converts by serializing the element back to text and mapping that text onto Thumbnail
        // with the JSON parser.
        Thumbnail t = JsonParserImpl.create().fromJson(obj.toString(), Thumbnail.class);
        // A missing etag or url becomes an empty string, so callers reading a parsed thumbnail get
        // no null for these two fields.
        if (t != null && t.getEtag() == null) {
            t.setEtag("");
        }
        if (t != null && t.getUrl() == null) {
            t.setUrl("");
        }
        return t;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public JsonArray getClientProperties() {
        return clientProperties;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getEtag() {
        return etag;
    }

    public Hashtable getExif() {
        return exif;
    }

    public String getFolder() {
        return folder;
    }

    public String getId() {
        return id;
    }

    public Origin getOrigin() {
        return origin;
    }

    public Long getDate() {
        return date;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public String getCategory() {
        return category;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public String getName() {
        return name;
    }

    public String getOriginName() {
        // Returns null when no origin was parsed instead of throwing.
        return origin != null ? origin.getName() : null;
    }

    public String getUserId() {
        return userId;
    }
    public String getPlaybackContentType() {
        return playbackContentType;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public Long getPostingDate() {
        return postingDate;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public Thumbnail[] getThumbnails() {
        return thumbnails;
    }

    public String getTranscodingStatus() {
        return transcodingStatus;
    }

    public Long getUploaded() {
        return uploaded;
    }

    public String getUrl() {
        return url;
    }

    public static class Origin {

        private final String name;
        private final String link;
        private final String path;

        /**
         * All three fields use the nullable accessor, so each may be null.
         */
        public Origin(JsonObject obj) {
            this.name = obj.getNullableString("name");
            this.link = obj.getNullableString("link");
            this.path = obj.getNullableString("path");
        }

        public String getLink() {
            return link;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
}
