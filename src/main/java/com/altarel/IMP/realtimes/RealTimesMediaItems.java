package com.altarel.IMP.realtimes;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media4.AnimationState;
import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.ExternalTracks;
import app.media4.RtLog2;
import app.resources.ResourceIds2;

public class RealTimesMediaItems {
    /**
     * Only names the item and points its asset URL at a file in the narration directory; nothing
     * here creates or writes the file.
     */
    public static MediaItem createNarrationItem(RealTimesGroup group) {
        String filename;
        File dir = AppConfigHolder.getAppConfig().getNarrationDirectory(true);
        if (AppConfigHolder.getAppConfig().isEventMode()) {
            // In event mode the name depends only on the group's start time, so repeated calls for
            // the same group give the same file, while the album branch adds the current time and
            // gives a new name on each call.
            filename = "event_" + group.getStartDate().getTime() + ".vnr";
        } else {
            // Example: persistent ID "a:b/c" at time 1000 gives "album_a_b_c_1000.vnr", with no
            // ':' or '/' left to split the path.
            filename = "album_" + sanitizeGpid(group.getPersistentID()) + "_" + System.currentTimeMillis() + ".vnr";
        }

        MediaItem narrationItem = new MediaItem();
        narrationItem.setGlobalPersistentID("rtaudio://Narration/" + filename);
        narrationItem.setAssetUrl(new URL(new File(dir, filename)));
        ApplicationState appState = ApplicationState.getInstance();
        narrationItem.setTitle(appState.getResources().getString(ResourceIds2.narrationTitle));
        return narrationItem;
    }

    /**
     * Narration and bundled types always build a fresh item; the featured, external and library
     * branches return null when nothing matches.
     */
    public static MediaItem resolveMediaItem(String gpid, Theme.AudioAssetType assetType) {
        if (assetType == null) {
            RtLog2.warn("RP-RealTimes", "Warning! Resolving media item from GPID without audio asset type");
            // With no asset type the GPID is guessed to be an external track when those are
            // supported, otherwise a featured track.
            assetType = ExternalTracks.INSTANCE.isSupported() ?
                    Theme.AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK :
                    Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        }

        MediaItem mediaItem;
        switch (assetType) {
            case ASSET_TYPE_NARRATION:
                mediaItem = createNarrationItemFromGpid(gpid);
                break;
            case ASSET_TYPE_BUNDLED_TRACK:
                mediaItem = createBundledTrackItem(gpid);
                break;
            case ASSET_TYPE_FEATURED_TRACK:
                mediaItem = findFeaturedTrackInLibrary(gpid);
                break;
            case ASSET_TYPE_EXTERNAL_TRACK:
                mediaItem = findExternalTrack(gpid);
                break;
            case ASSET_TYPE_VIDEO:
            // ASSET_TYPE_VIDEO and any other value search the whole library by GPID alone, with no
            // device filter.
            default:
                mediaItem = findLibraryItem(gpid);
                break;
        }

        RtLog2.debug("RP-RealTimes", "getMediaItem for GPID=" + gpid + " audioAssetType=" + assetType + " resolved to mediaItem =" + mediaItem);
        return mediaItem;
    }

    @NonNull
    private static MediaItem buildItemFromInfo(@NonNull AnimationState animState) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setPersistentID(animState.getPersistentID());
        mediaItem.setGlobalPersistentID(animState.getGlobalPersistentID());
        mediaItem.setMediaType(1);
        mediaItem.setDeviceID(animState.getDeviceID());
        mediaItem.setArtworkURL(new URL(animState.getArtworkUrl()));
        mediaItem.setAssetUrl(new URL(animState.getAssetUrl()));
        mediaItem.setTitle(animState.getTitle());
        mediaItem.setArtist(animState.getArtist());
        mediaItem.setArtistId(animState.getArtistId());

        String fileName = animState.getFileName();
        if (fileName != null) {
            mediaItem.setFileName(fileName);
        }

        return mediaItem;
    }

    /**
     * Index i of each list forms one item: title from getBundledTrackGpids, GPID from
     * getDefaultAudioGPIDs, artist from getFeaturedTrackGpids and artwork resource from
     * getSceneSeedOptions.
     */
    public static List<MediaItem> getFeaturedItems() {
        List<String> titles = Theme.getBundledTrackGpids();
        List<String> trackUrls = Theme.getDefaultAudioGPIDs();
        List<String> artists = Theme.getFeaturedTrackGpids();
        List<Integer> artworkResourceIds = Theme.getSceneSeedOptions();

        final int numberOfTracks = titles.size();
        // Only the first two list sizes are compared; the artist and artwork lists must also hold
        // at least as many entries, or get(i) throws IndexOutOfBoundsException.
        if (numberOfTracks != trackUrls.size()) {
            throw new RuntimeException("getFeaturedItems: corrupted featured audio tracks!");
        }

        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for (int i = 0; i < numberOfTracks; i++) {
            String trackUrl = trackUrls.get(i);
            String artist = artists.get(i);
            int artworkResourceId = artworkResourceIds.get(i);
            URL artworkUrl = URL.fromResourceId(artworkResourceId);

            MediaItem mediaItem = new MediaItem();
            mediaItem.setMediaType(1);
            mediaItem.setGlobalPersistentID(trackUrl);
            mediaItem.setTitle(titles.get(i));
            mediaItem.setArtist(artist);
            mediaItem.setArtworkURL(artworkUrl);

            mediaItems.add(mediaItem);
        }
        return mediaItems;
    }

    public static void deleteNarrationFile(String gpid) {
        File file = getNarrationFile(gpid);
        // The boolean result is dropped, so a missing file or failed delete passes silently.
        file.delete();
    }

    public static MediaItem getSilentItem() {
        MediaItem mediaItem;
        AnimationState silentAudioAnimState = AppConfigHolder.getAppConfig().getSilentAudioInfo();

        // The configured silent-audio info wins; otherwise the bundled silent GPID is used, which
        // isSilentAudio also recognizes.
        if (silentAudioAnimState != null) {
             mediaItem = buildItemFromInfo(silentAudioAnimState);
        } else {
            final String silentGpid = "asset://audio?p=no_audio.m4a";
            mediaItem = createBundledTrackItem(silentGpid);
        }

        return mediaItem;
    }

    public static MediaItem getVideoItemForGroup(RealTimesGroup group) {
        String audioGpid;
        MediaItem mediaItem = null;
        // A null group, a theme without an audio-from-video GPID and a GPID with no match all give
        // null.
        if (group == null) {
            return mediaItem;
        }

        Theme theme = group.getTheme();
        audioGpid = theme.getAudioFromVideoGpid();
        if (audioGpid != null) {
            URL audioUrl = new URL(audioGpid);
            String scheme = audioUrl.getScheme();
            // For "ext" GPIDs the match comes from the group's own items: the first video whose
            // GPID equals audioGpid, not a library query.
            if (scheme.equals("ext")) {
                for (MediaItem item : group.getItems()) {
                    if (item.isVideo() && item.getGlobalPersistentID().equals(audioGpid)) {
                        mediaItem = item;
                        break;
                    }
                }
            } else {
                mediaItem = resolveMediaItem(audioGpid, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
            }
        }

        return mediaItem;
    }

    /**
     * Returns the first match or null. The device lookup must return a device: the cloud device
     * (type 64), which the featured tracks are synced onto, as the story editor's track list reads them.
     */
    private static MediaItem findFeaturedTrackInLibrary(String gpid) {
        MediaItem item = null;
        String deviceID = DeviceManager.getInstance().findDeviceByFlags(64).getDeviceID();
        MediaPropertyQuery query = MediaPropertyQuery.forGlobalAndDeviceIds(gpid, deviceID);
        // The first row wins when several items share the GPID on that device; a null or empty
        // result leaves null.
        List mediaItems = MediaLibrary.getInstance().queryEntitiesQuietly(query);
        if (mediaItems != null && mediaItems.size() > 0) {
            item = (MediaItem) mediaItems.get(0);
        }
        return item;
    }

    /**
     * Returns null for a null group or a theme with no voice narration GPID, otherwise a narration
     * item built from that GPID.
     */
    public static MediaItem getNarrationItemForGroup(RealTimesGroup group) {
        String audioGpid;
        MediaItem mediaItem = null;
        if (group == null) {
            return mediaItem;
        }

        Theme theme = group.getTheme();
        audioGpid = theme.getVoiceNarrationGpid();
        if (audioGpid != null) {
            mediaItem = resolveMediaItem(audioGpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        }

        return mediaItem;
    }

    private static File getNarrationFile(String gpid) {
        File dir = AppConfigHolder.getAppConfig().getNarrationDirectory(true);
        String filename = gpid.replace("rtaudio://Narration/", "");
        return new File(dir, filename);
    }

    /**
     * Same first-match rule as findFeaturedTrackInLibrary but without the device filter, so the
     * match may come from any device.
     */
    private static MediaItem findLibraryItem(String gpid) {
        MediaItem item = null;
        MediaPropertyQuery query = MediaPropertyQuery.forGlobalPersistentId(gpid);
        List mediaItems = MediaLibrary.getInstance().queryEntitiesQuietly(query);
        if (mediaItems != null && mediaItems.size() > 0) {
            item = (MediaItem) mediaItems.get(0);
        }
        return item;
    }

    public static boolean hasNarrationFile(String gpid) {
        File file = getNarrationFile(gpid);
        return file.exists();
    }

    public static boolean isSilentAudio(@NonNull final String audioAssetId) {
        // compareTo of zero means the strings are equal; a null id would throw, hence the NonNull
        // contract.
        return "asset://audio?p=no_audio.m4a".compareTo(audioAssetId) == 0;
    }

    private static MediaItem findExternalTrack(String gpid) {
        // Returns null outright when external tracks are unsupported, without consulting the track
        // list.
        return ExternalTracks.INSTANCE.isSupported() ? ExternalTracks.INSTANCE.getMediaItemByGpid(gpid) : null;
    }

    private static MediaItem createBundledTrackItem(String gpid) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setGlobalPersistentID(gpid);
        // The GPID doubles as the asset URL, so bundled GPIDs must be URLs the player can open
        // directly.
        mediaItem.setAssetUrl(new URL(gpid));
        List<String> bundledTrackGpids = Theme.getBundledTrackGpids();
        List<String> trackUrls = Theme.getDefaultAudioGPIDs();
        List<String> artists = Theme.getFeaturedTrackGpids();

        int tracksCount = bundledTrackGpids.size();
        // Title and artist are set only when the GPID matches an entry of the default audio list;
        // otherwise the item keeps just its GPID and URL.
        for (int i = 0; i < tracksCount; i++) {
            String audiUrl = trackUrls.get(i);
            if (gpid.equals(audiUrl)) {
                String artist = artists.get(i);
                mediaItem.setTitle(bundledTrackGpids.get(i));
                mediaItem.setArtist(artist);
                break;
            }
        }
        return mediaItem;
    }

    private static MediaItem createNarrationItemFromGpid(String gpid) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setGlobalPersistentID(gpid);
        // The file need not exist; hasNarrationFile is the check for that.
        mediaItem.setAssetUrl(new URL(getNarrationFile(gpid)));
        ApplicationState appState = ApplicationState.getInstance();
        mediaItem.setTitle(appState.getResources().getString(ResourceIds2.narrationTitle));
        return mediaItem;
    }

    /**
     * Example: "x:y/z" becomes "x_y_z", keeping the result safe to embed in a file name.
     */
    private static String sanitizeGpid(String gpid) {
        gpid = gpid.replace(':', '_');
        gpid = gpid.replace('/', '_');
        return gpid;
    }
}
