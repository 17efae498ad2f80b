package app.media4;

import com.altarel.realtimes.MediaItem;

/**
 * A scored scene of a video found while curating: where it starts in the video, how long it is,
 * its score, and when it was recorded (milliseconds since the epoch).
 */
public final class CurationEvent {
    private final MediaItem item;
    private final long startTime;
    private final long duration;
    private final double score;
    private final long absoluteStart;

    public CurationEvent(MediaItem item, long startTime, long duration, double score, long absoluteStart) {
        this.item = item;
        this.startTime = startTime;
        this.duration = duration;
        this.score = score;
        this.absoluteStart = absoluteStart;
    }

    public MediaItem getItem() {
        return item;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return startTime + duration;
    }

    public long getDuration() {
        return duration;
    }

    public double getScore() {
        return score;
    }

    public long getAbsoluteStart() {
        return absoluteStart;
    }
}
