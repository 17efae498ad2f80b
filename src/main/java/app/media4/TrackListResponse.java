package app.media4;

import java.util.List;

/**
 * Plain holder with public fields; nothing here validates or copies them.
 */
public class TrackListResponse {
    @fj.c_2 ( "expiryDate" )
    public long expiryDate;

    @fj.c_2 ( "tracks" )
    public List<TrackInfo> tracks;
}
