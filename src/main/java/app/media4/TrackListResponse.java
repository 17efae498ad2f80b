/*
 * Gson fills these fields from a JSON object's "expiryDate" and "tracks" keys.
 */
package app.media4;

import java.util.List;

public class TrackListResponse {
    @com.google.gson.annotations.SerializedName("expiryDate")
    public long expiryDate;

    @com.google.gson.annotations.SerializedName("tracks")
    public List<TrackInfo> tracks;
}
