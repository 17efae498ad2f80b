/*
 * Describes what a presentation shows: a copied playlist of media entities, the starting index and
 * entity, an auto-start flag and an optional notification. The static factories pick the playlist
 * from the kind of base entity, and each one that builds a playlist ends in the constructor. The
 * constructor rejects an empty playlist or an out-of-range index. isValidInfo is the check
 * GalleryViewController applies before presenting, and it accepts only playlists whose every entry
 * is a video story.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.List;

import app.media4.RtLog2;

public class MediaPresentationInfo {
    /**
     * Defaults to true; playStory overrides it from the app config.
     */
    private boolean mIsAutoStartMode = true;
    private int mInitalIndex;
    private MediaEntity mInitalEntity;
    private List<MediaEntity> mMediaPlaylist;
    private Notification mNotification;

    /**
     * The branches are tried in this order and the first match wins. A RealTimesGroup ignores the
     * entities list, and a custom-action base entity throws.
     */
    public static MediaPresentationInfo getPresentationInfoForEntities(MediaEntity baseEntity, List<MediaEntity> entities) {
        MediaPresentationInfo ret;

        if (baseEntity == null) {
            ret = getPresentationInfoForEntities(entities);

        } else if (baseEntity instanceof RealTimesGroup) {
            ret = getPresentationInfoForRealTimes(baseEntity, entities);

        } else if (baseEntity instanceof MediaItemGroup) {
            ret = getPresentationInfoForMediaItems(((MediaItemGroup) baseEntity).getItems());

        } else if (baseEntity.isCustomAction()) {
            throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid initalItem: " + baseEntity);

        } else {
            List<MediaEntity> playlist = new ArrayList<>();
            int initalIndex = -1;

            // If no entities are passed in just add the initial item
            if (entities == null || entities.size() == 0) {
                playlist.add(baseEntity);
                initalIndex = 0;
            } else {
                // Build up our playlist
                for (MediaEntity entity : entities) {
                    // For example, entities [A, X, B], where X is a custom action and the base is
                    // B, give playlist [A, B] with initial index 1. Only the first entity equal to
                    // the base counts.
                    if (entity instanceof MediaItem && !entity.isCustomAction()) {
                        playlist.add(entity);

                        if (initalIndex == -1) {
                            if (entity.equals(baseEntity)) {
                                initalIndex = playlist.size() - 1;
                            }
                        }
                    }
                }
            }

            // A base that is not among the kept entities starts at index 0. If nothing was kept,
            // the constructor throws IllegalArgumentException.
            if (initalIndex == -1) {
                initalIndex = 0;
            }

            ret = new MediaPresentationInfo(initalIndex, playlist);
        }

        return ret;
    }

    /**
     * Takes every item unfiltered and starts at index 0; a null or empty list throws.
     */
    private static MediaPresentationInfo getPresentationInfoForMediaItems(List<MediaItem> items) {
        if (null == items || 0 == items.size()) {
            throw new IllegalArgumentException("getPresentationInfoForMediaItems - Invalid argument: " + items);
        }

        List<MediaEntity> playlist = new ArrayList<>();
        for (MediaItem entity : items) {
            playlist.add(entity);
        }

        return new MediaPresentationInfo(0, playlist);
    }

    private static MediaPresentationInfo getPresentationInfoForRealTimes(MediaEntity init, List<MediaEntity> entities) {
        List<MediaEntity> dummyPlaylist = new ArrayList<>();
        dummyPlaylist.add(init);

        return new MediaPresentationInfo(0, dummyPlaylist);
    }

    public static MediaPresentationInfo getPresentationInfoWithSpecialTypeGroup(RealTimesGroup group) {
        List<MediaEntity> entities = new ArrayList<>();
        // The group is wrapped in GalleryRealTimesGroupWithSpinner and becomes the only entry.
        entities.add(new GalleryRealTimesGroupWithSpinner(group));
        return new MediaPresentationInfo(0, entities);
    }

    private static MediaPresentationInfo getPresentationInfoForEntities(List<MediaEntity> entities) {
        if (null == entities || 0 == entities.size()) {
            throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid argument: " + entities);
        }

        List<MediaEntity> playlist = new ArrayList<>();
        // Entries that are not MediaItems, or that are custom actions, are dropped. A non-empty
        // list can therefore still end up empty and make the constructor throw.
        for (MediaEntity entity : entities) {
            if (entity instanceof MediaItem && !entity.isCustomAction()) {
                playlist.add(entity);
            }
        }

        return new MediaPresentationInfo(0, playlist);
    }

    /**
     * Any entry that is not a video story makes isValidInfo fail.
     */
    static boolean isSupportedMediaType(MediaEntity entity) {
        if (entity.isVideoStory()) {
            return true;
        }

        return false;
    }

    /**
     * Returns false for null info, for a null or empty playlist, or at the first unsupported
     * entry, which is logged.
     */
    public static boolean isValidInfo(MediaPresentationInfo info) {
        if (null != info) {
            if (null != info.mMediaPlaylist && !info.mMediaPlaylist.isEmpty()) {
                for (MediaEntity entity : info.mMediaPlaylist) {
                    if (!isSupportedMediaType(entity)) {
                        RtLog2.debug("RP-Gallery", "invalid media type: " + entity);
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    public MediaPresentationInfo(int initalIndex, List<MediaEntity> playlist) {
        if (null == playlist || 0 == playlist.size()) {
            throw new IllegalArgumentException("MediaPresentationInfo: missing media entities!");
        }

        // With three entries, indices 0 to 2 pass, and 3 or -1 throws IndexOutOfBoundsException.
        if (initalIndex < 0 || initalIndex > playlist.size() - 1) {
            throw new IndexOutOfBoundsException("MediaPresentationInfo: invalid initialIndex: " + initalIndex);
        }

        mInitalIndex = initalIndex;
        mInitalEntity = playlist.get(initalIndex);
        // The list is copied, so later changes to the caller's list do not reach this object.
        mMediaPlaylist = new ArrayList<>(playlist);
    }

    public int getInitalIndex() {
        return mInitalIndex;
    }

    public MediaEntity getInitalItem() {
        return mInitalEntity;
    }

    public boolean getIsAutoStartMode() {
        return mIsAutoStartMode;
    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    public MediaEntity getItemAtIndex(int index) {
        if (index >= 0 && index < mMediaPlaylist.size()) {
            return mMediaPlaylist.get(index);
        }

        return null;
    }

    public List<MediaEntity> getMediaEntities() {
        // Returns the internal copy itself, so changes made through it alter this object's
        // playlist.
        return mMediaPlaylist;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setIsAutoStartMode(boolean isAutoStartMode) {
        mIsAutoStartMode = isAutoStartMode;
    }

    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }
}
