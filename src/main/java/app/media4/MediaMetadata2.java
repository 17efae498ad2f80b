package app.media4;

import fj.c_2;

/**
 * Some annotation strings differ from the field names, e.g. fileName and "filename", videoProfile
 * and "profile".
 */
public class MediaMetadata2 {

    @c_2("filename")
    public String fileName;
    @c_2("fileSize")
    public long fileSize;
    @c_2("duration")
    public long duration;
    @c_2("bitrate")
    public long bitrate;
    @c_2("profile")
    public int videoProfile;
}
