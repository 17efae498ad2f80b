/*
 * Converts cloud track records into media items of type 1. Both persistent IDs are derived from
 * the track ID, and the device ID and artwork URL prefix name the RTACloud source.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public final class RtaCloudMapper {

    private static MediaItem toMediaItem(TrackInfo track) {
        MediaItem item = new MediaItem();
        String id = String.valueOf(track.trackId);
        item.setPersistentID(id);
        item.setGlobalPersistentID("rta://RTACloud/" + id);
        item.setMediaType(1);
        item.setTitle(track.title);
        // Only the first artist, profile and genre are used; null or empty lists leave those
        // fields unset.
        if (track.artists != null && !track.artists.isEmpty()) {
            item.setArtist(track.artists.get(0).name);
        }
        if (track.profiles != null && !track.profiles.isEmpty()) {
            MediaMetadata2 metadata = track.profiles.get(0);
            item.setAudioBitrate((int) metadata.bitrate);
            item.setPlaybackDuration(metadata.duration);
            item.setFileSize(metadata.fileSize);
            item.setAudioProfile(metadata.videoProfile);
            item.setFileName(metadata.fileName);
        }
        if (track.genres != null && !track.genres.isEmpty()) {
            item.setArtistId(track.genres.get(0));
        }
        item.setDeviceID("RTACloud");
        item.setArtworkURL(new URL("rta://RTACloud/" + track.getImageUrl()));
        item.setAssetUrl(new URL(track.getTrackUrl()));
        return item;
    }

    public static List<MediaItem> convertAll(List<TrackInfo> list) {
        List<MediaItem> items = new ArrayList<>();
        for (TrackInfo track : list) {
            MediaItem integrationItem;
            // A track whose conversion throws is dropped without logging, so the result can be
            // shorter than the input while keeping its order.
            try {
                integrationItem = toMediaItem(track);
                items.add(integrationItem);
            } catch (Exception ignored) { }
        }
        return items;
    }
}
