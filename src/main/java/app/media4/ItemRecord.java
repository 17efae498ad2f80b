package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A scored clip of a video that a story may show: the video, where the clip starts in it and how
 * long it is, its score, and its start on the recording's timeline.
 */
public final class ItemRecord {
    private final MediaItem source;
    private final long offset;
    private final long duration;
    private final double score;
    private final long startTime;

    public ItemRecord(MediaItem source, long offset, long duration, double score, long startTime) {
        this.source = source;
        this.offset = offset;
        this.duration = duration;
        this.score = score;
        this.startTime = startTime;
    }

    /** The video the clip is cut from. */
    public MediaItem getUrl() {
        return source;
    }

    public long getOffset() {
        return offset;
    }

    public long getDuration() {
        return duration;
    }

    public double getScore() {
        return score;
    }

    public long getStartTime() {
        return startTime;
    }
}
