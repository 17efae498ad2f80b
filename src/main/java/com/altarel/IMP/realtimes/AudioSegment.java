/*
 * Segment for an audio clip taken from a media item. It holds the start and duration within the
 * source, uses that start as its cached start time, which cannot be changed, and has an empty
 * cache key, no thumbnail and offset 2.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class AudioSegment extends Segment {
    private static final long serialVersionUID = 0;

    private long mSourceStartTime;
    private long mSourceDuration;

    public AudioSegment(MediaItem mediaItem, long sourceStartTime, long sourceDuration, long rendererStartTime) {
        super(mediaItem, rendererStartTime);

        mSourceStartTime = sourceStartTime;
        mSourceDuration = sourceDuration;
    }

    @Override
    public void setCachedStartTime(long time) {
        // The cached start time is tied to the source start, so setting it is rejected with a
        // RuntimeException.
        throw new RuntimeException("Method not supported!");
    }

    @Override
    public long getCachedStartTime() {
        return mSourceStartTime;
    }

    @Override
    public int getOffset() {
        return 2;
    }

    @Override
    public String getCacheKey() {
        return "";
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
    protected URL computeThumbnailUrl() {
        return null;
    }

}
