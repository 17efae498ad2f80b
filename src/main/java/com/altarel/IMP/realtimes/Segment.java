/*
 * Abstract base for one timed piece of a story that shows either a library MediaItem or a bare URL
 * with fixed fallback dimensions. Width and height come from the media item when one is attached,
 * swapping them for orientations 5 to 8, and otherwise from the fallback size. Only the GPID, the
 * duration and the user-created flag survive serialization; after reading back, the item, URL,
 * thumbnail and fallback size are empty, so sizes read 0 and isRealMedia is false until
 * attachMediaItem runs. Subclasses supply the offset, cache key, source timing and thumbnail
 * computation.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.Date;

public abstract class Segment implements Serializable {
    /**
     * Default serialVersionUID.
     */
    private static final long serialVersionUID = 0;

    /**
     * isRealMedia treats a segment whose URL equals either of these as a placeholder, even when a
     * media item is attached.
     */
    public static URL placeholderVideoUrl = new URL("asset://video?p=null");
    public static URL placeholderImageUrl = new URL("asset://image?p=null");

    protected String mMediaItemGPID = null;
    /**
     * Filled lazily by getThumbnailUrl and cleared by attachMediaItem and invalidateThumbnail, so
     * subclasses must call invalidateThumbnail when any input to computeThumbnailUrl changes.
     */
    private transient URL cachedThumbnailUrl;
    protected transient MediaItem mediaItem = null;
    protected long mDuration;
    protected transient URL url;
    private transient int fallbackWidth;
    private transient int fallbackHeight;
    private boolean mUserCreated;

    /**
     * Replaces only the item and the thumbnail cache; the stored GPID and URL keep their old
     * values.
     */
    public void attachMediaItem(MediaItem item) {
        mediaItem = item;
        invalidateThumbnail();
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getMediaTimestamp() {
        // Yields 0 when there is no item or the item has no sort date, otherwise that date in
        // epoch milliseconds.
        long timestamp = 0;
        if (mediaItem != null) {
            Date sortDate = mediaItem.getSortDate();
            if (sortDate != null) {
                timestamp = sortDate.getTime();
            }
        }
        return timestamp;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getHeight() {
        if (mediaItem == null) {
            return fallbackHeight;
        }

        int videoHeight;
        // Example: a 1920x1080 video with orientation 6 reports height 1920 and width 1080;
        // orientation 1 reports them unchanged.
        if (mediaItem.getOrientation() >= 5 && mediaItem.getOrientation() <= 8) {
            videoHeight = mediaItem.getVideoWidth();
        } else {
            videoHeight = mediaItem.getVideoHeight();
        }
        return videoHeight;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public String getMediaItemGPID() {
        return mMediaItemGPID;
    }

    public abstract int getOffset();

    public URL getUrl() {
        return url;
    }

    public int getWidth() {
        if (mediaItem == null) {
            return fallbackWidth;
        }

        int videoWidth;
        if (mediaItem.getOrientation() >= 5 && mediaItem.getOrientation() <= 8) {
            videoWidth = mediaItem.getVideoHeight();
        } else {
            videoWidth = mediaItem.getVideoWidth();
        }

        return videoWidth;
    }

    public boolean isRealMedia() {
        // Requires an attached item and a URL other than both placeholders; a segment built from
        // the URL constructor is never real media.
        return (mediaItem != null) && !(placeholderImageUrl.equals(url)) && (!placeholderVideoUrl.equals(url));
    }

    public boolean isImageSegment() {
        return false;
    }

    public boolean isUserCreated() {
        return mUserCreated;
    }

    public boolean isVideoSegment() {
        return false;
    }

    protected abstract URL computeThumbnailUrl();

    public URL getThumbnailUrl() {
        // A null result is not cached, so computeThumbnailUrl runs again on the next call until it
        // returns something.
        if (cachedThumbnailUrl == null) {
            cachedThumbnailUrl = computeThumbnailUrl();
        }
        return cachedThumbnailUrl;
    }

    /**
     * Sets the URL of the segment.
     * @param aUrl the URL of the segment
     */
    public void setUrl(URL aUrl) {
        url = aUrl;
    }

    /**
     * Sets the user-created flag of this segment.
     * @param interacted the new value of the flag
     */
    public void setUserCreated(boolean interacted) {
        mUserCreated = interacted;
    }

    protected void invalidateThumbnail() {
        cachedThumbnailUrl = null;
    }

    /**
     * Compares only duration and GPID, with two null GPIDs counting as equal; the URL and segment
     * type are left to subclass overrides.
     */
    public boolean isEquivalentTo(Segment otherSegment) {
        if (otherSegment == null) {
            return false;
        }

        if (this.mDuration != otherSegment.mDuration) {
            return false;
        }

        boolean equivalent = true;

        String thisId = mMediaItemGPID;
        String otherId = otherSegment.mMediaItemGPID;

        if (thisId != null) {
            equivalent = thisId.equals(otherId);
        } else {
            equivalent = (otherId == null);
        }

        return equivalent;
    }

    /**
     * The item must not be null, since its GPID and asset URL are read at once; the fallback size
     * stays 0.
     */
    protected Segment(MediaItem mediaItem, long duration) {
        this.mediaItem = mediaItem;
        this.mMediaItemGPID = mediaItem.getGlobalPersistentID();
        this.url = mediaItem.getAssetUrl();
        this.mDuration = duration;
    }

    /**
     * Leaves the item and GPID null, so this segment's timestamp is 0 and it equals any other
     * GPID-less segment of the same duration.
     */
    protected Segment(URL aUrl, int width, int height, long duration) {
        this.url = aUrl;
        this.fallbackWidth = width;
        this.fallbackHeight = height;
        this.mDuration = duration;
    }

    /**
     * The URL, fallback size and thumbnail cache are not copied, so the copy's URL is null until
     * setUrl is called.
     */
    protected Segment(Segment other) {
        this.mDuration = other.getDuration();
        this.mediaItem = other.getMediaItem();
        this.mMediaItemGPID = other.getMediaItemGPID();
        this.mUserCreated = other.isUserCreated();
    }

    public abstract String getCacheKey();

    public abstract long getSourceDuration();

    public abstract long getSourceStartTime();

    public abstract void setCachedStartTime(long aStartTime);

    public abstract long getCachedStartTime();
}
