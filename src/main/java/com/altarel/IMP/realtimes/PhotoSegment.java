/*
 * Segment for a still image, built from a URL with a size and duration, from a media item, or as a
 * copy of another. It plays from source time 0 for its whole duration, uses the media item ID
 * field as its cache key, reports offset 1 and takes the item's artwork as its thumbnail.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class PhotoSegment extends Segment {

    private static final long serialVersionUID = 0;

    public PhotoSegment(URL pgyURL, int width, int height, long duration) {
        super(pgyURL, width, height, duration);
    }

    public PhotoSegment(MediaItem item, long duration) {
        super(item, duration);
    }

    public PhotoSegment(MediaItem item) {
        // Uses the fixed default duration 4420 when no duration is given.
        this(item, 4420L);
    }

    public PhotoSegment(PhotoSegment segment) {
        super(segment);
    }

    @Override
    public void setCachedStartTime(long time) {
        throw new RuntimeException("Method not supported!");
    }

    @Override
    public long getCachedStartTime() {
        return 0;
    }

    @Override
    public int getOffset() {
        return 1;
    }

    @Override
    public String getCacheKey() {
        return mMediaItemGPID;
    }

    @Override
    public long getSourceDuration() {
        // The source duration equals the display duration, since the whole image is shown from
        // source time 0.
        return getDuration();
    }

    @Override
    public long getSourceStartTime() {
        return 0;
    }

    @Override
    public boolean isImageSegment() {
        return true;
    }

    @Override
    protected URL computeThumbnailUrl() {
        return mediaItem != null ? mediaItem.getArtworkURL() : null;
    }
}
