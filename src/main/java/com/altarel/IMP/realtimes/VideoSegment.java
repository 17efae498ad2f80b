/*
 * A Segment cut from a video source, holding the cut's start and length within the source plus a
 * separate cached start time that begins equal to the source start. The thumbnail is the item's
 * artwork for items not on the local device, and otherwise a preview frame near the source start,
 * rebuilt whenever setSourceStartTime changes that start. Equivalence and the cache key both build
 * on the base GPID and duration by adding the source start.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class VideoSegment extends Segment {
    /**
     * Default serialVersionUID.
     */
    private static final long serialVersionUID = 0;

    private long mSourceStartTime;
    private long mSourceDuration;
    /**
     * Starts equal to the source start and changes only through setCachedStartTime;
     * setSourceStartTime leaves it as it is.
     */
    private long mCachedSourceStartTime;

    public VideoSegment(URL url, int width, int height, long startTime, long sourceDuration, long duration) {
        super(url, width, height, duration);
        this.mSourceStartTime = startTime;
        this.mCachedSourceStartTime = startTime;
        this.mSourceDuration = sourceDuration;
    }

    @Override
    public void setCachedStartTime(long aStartTime) {
        mCachedSourceStartTime = aStartTime;
    }

    /**
     * Does not clear the thumbnail, since the thumbnail depends only on the start time.
     */
    public void setSourceDuration(long duration) {
        mSourceDuration = duration;
    }

    public void setSourceStartTime(long startTime) {
        mSourceStartTime = startTime;
        invalidateThumbnail();
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public String getCacheKey() {
        // Example: GPID "g1", start 2000 and duration 3000 give "g1-2000-3000"; a null GPID
        // appears as "null", and the cached start time plays no part.
        return this.mMediaItemGPID + "-" + mSourceStartTime + "-" + mDuration;
    }

    @Override
    public long getSourceDuration() {
        return mSourceDuration;
    }

    @Override
    public long getSourceStartTime() {
        return mSourceStartTime;
    }

    @Override
    public boolean isVideoSegment() {
        return true;
    }

    @Override
    protected URL computeThumbnailUrl() {
        if (mediaItem == null) {
            // Null here is never cached by the base class, so the thumbnail is retried once an
            // item is attached.
            return null;
        }

        if (!mediaItem.isOnLocalDevice()) {
            return mediaItem.getArtworkURL();
        } else {
            MediaItem localMediaItem = mediaItem.withDeviceMatch();

            // force the start time to be at least 60
            long startTimeMs = Math.max(mSourceStartTime, 60);

            // Example: a source start of 0 is raised to 60 and passed as 60000; a start of 5000 is
            // passed as 5000000.
            return ImageManager.getInstance().getPreviewUrl(localMediaItem.getAssetUrl().getPath(), startTimeMs * 1000, 2);
        }
    }

    @Override
    public boolean isEquivalentTo(Segment otherSegment) {
        // The instanceof check also rejects null, so the base class's null check is never reached
        // from here.
        if (!(otherSegment instanceof VideoSegment)) {
            return false;
        }

        VideoSegment otherVideoSegment = (VideoSegment) otherSegment;

        return (super.isEquivalentTo(otherSegment) &&
                (this.mSourceStartTime == otherVideoSegment.mSourceStartTime) &&
                (this.mSourceDuration == otherVideoSegment.mSourceDuration));
    }

    @Override
    public long getCachedStartTime() {
        return mCachedSourceStartTime;
    }

    @Override
    public long getMediaTimestamp() {
        // Example: a sort date of 1,000,000 and a source start of 5,000 give 1,005,000; with no
        // item or no date the result is just the source start.
        return super.getMediaTimestamp() + mSourceStartTime;
    }

    public VideoSegment(MediaItem mediaItem, long startTime, long sourceDuration, long duration) {
        super(mediaItem, duration);
        this.mSourceStartTime = startTime;
        this.mCachedSourceStartTime = startTime;
        this.mSourceDuration = sourceDuration;
    }

    /**
     * The cached start time is reset to the other segment's source start, not copied from its
     * cached start.
     */
    public VideoSegment(VideoSegment other) {
        super(other);
        this.mSourceStartTime = other.getSourceStartTime();
        this.mCachedSourceStartTime = other.getSourceStartTime();
        this.mSourceDuration = other.getSourceDuration();
    }
}
