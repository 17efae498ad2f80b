/*
 * Turns a media item into a single curation group that starts at 0 and lasts the item's duration
 * capped at maxDuration, tagged with a fixed 1.0 and the item's creation timestamp.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MaxDurationSegmenter implements MediaGroupSource {

    private long maxDuration;

    public MaxDurationSegmenter(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    @Override
    public List<CurationEvent> getGroups(MediaItem item) {
        List<CurationEvent> result = new ArrayList<>();
        long duration = item.getDuration();
        long created = item.getCreationDate().getTime();
        result.add(new CurationEvent(item, 0L, Math.min(duration, maxDuration), 1.0, created));
        return result;
    }
}
