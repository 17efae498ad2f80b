/*
 * Gson fills these public fields from JSON keys; the key filename fills fileName, and profile
 * fills videoProfile.
 */
package app.media4;

import com.google.gson.annotations.SerializedName;

public class MediaMetadata2 {

    @SerializedName("filename")
    public String fileName;
    @SerializedName("fileSize")
    public long fileSize;
    @SerializedName("duration")
    public long duration;
    @SerializedName("bitrate")
    public long bitrate;
    @SerializedName("profile")
    public int videoProfile;
}
