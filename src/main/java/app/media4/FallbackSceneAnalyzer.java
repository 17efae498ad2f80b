package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Story items for a video that cannot be analysed (not on this device, or its frames could not be
 * read): a single clip from the start of the video, at most maxLength milliseconds long, with a
 * neutral score of 0.
 */
public class FallbackSceneAnalyzer implements StoryItemSource {

    private final long maxLength;

    /**
     * @param maxLength the longest clip to take, in milliseconds
     */
    public FallbackSceneAnalyzer(long maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public List<ItemRecord> getStoryItems(MediaItem source) {
        // Playback duration is in seconds; an unknown (zero or negative) length takes maxLength.
        long videoLength = (long) (source.getPlaybackDuration() * 1000);
        long clipLength = videoLength > 0 ? Math.min(maxLength, videoLength) : maxLength;

        // Like the scene analyzer, the absolute start is the recording's release date plus the
        // clip start, which is 0 here.
        Date releaseDate = source.getReleaseDate();
        long absoluteStart = releaseDate != null ? releaseDate.getTime() : 0L;

        List<ItemRecord> items = new ArrayList<>(1);
        items.add(new ItemRecord(source, 0L, clipLength, 0.0, absoluteStart));
        return items;
    }
}
