package app.media4;

import java.util.List;

public class TrackInfo {
    @fj.c_2("trackId")
    public long trackId;
    @fj.c_2("title")
    public String title;
    @fj.c_2("artists")
    public List<NameHolder> artists;
    @fj.c_2("genres")
    public List<String> genres;
    @fj.c_2("profiles")
    public List<MediaMetadata2> profiles;

    /**
     * Both URLs are built on each call from the current base URL. A base URL ending in "/" would
     * produce a double slash.
     */
    public String getImageUrl() {
        return AppConfigHolder.getAppConfig().getBaseUrl() + "/tracks/" + trackId + "/image";
    }
    public String getTrackUrl() {
        return AppConfigHolder.getAppConfig().getBaseUrl() + "/tracks/" + trackId;
    }
}
