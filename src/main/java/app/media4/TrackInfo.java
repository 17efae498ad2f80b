/*
 * Gson-mapped track record filled from the JSON keys named in the annotations. Both URL getters
 * append "/tracks/" and trackId to the configured base URL; id 42 gives base + "/tracks/42/image"
 * for the image.
 */
package app.media4;

import java.util.List;

public class TrackInfo {
    @com.google.gson.annotations.SerializedName("trackId")
    public long trackId;
    @com.google.gson.annotations.SerializedName("title")
    public String title;
    @com.google.gson.annotations.SerializedName("artists")
    public List<NameHolder> artists;
    @com.google.gson.annotations.SerializedName("genres")
    public List<String> genres;
    @com.google.gson.annotations.SerializedName("profiles")
    public List<MediaMetadata2> profiles;

    public String getImageUrl() {
        return AppConfigHolder.getAppConfig().getBaseUrl() + "/tracks/" + trackId + "/image";
    }
    public String getTrackUrl() {
        return AppConfigHolder.getAppConfig().getBaseUrl() + "/tracks/" + trackId;
    }
}
