/*
 * Reads frame times and sizes from the item's MP4 sample table. It passes them to
 * HighlightDetector with the item's release time, its duration times 1000 and the clip length
 * bounds, then turns each returned segment into an ItemRecord. Every failure path, including a
 * thrown exception, goes through fallbackAnalyze.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a video into scored story items from its MP4 frame sizes; parse failure, no segments or any
 * exception fall back to FallbackSceneAnalyzer.
 */
public class VideoSceneAnalyzer implements StoryItemSource {

    private long minLength;

    private long maxLength;

    public VideoSceneAnalyzer(long minLength, long maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public List<ItemRecord> getStoryItems(MediaItem source) {

        InputStream assetStream = null;
        try {
            assetStream = source.getAssetUrl().openStream();

            Mp4SampleTable table = new Mp4SampleTable(assetStream);
            long[] frameTimes = table.getSampleTimes();
            int[] frameSizes = table.getFrameSizes();

            if (frameTimes == null || frameSizes == null) {
                RtLog2.error("RP-VideoCuration", "Mp4 parsing failed");
                return fallbackAnalyze(source);
            }

            long offset = source.getReleaseDate().getTime();
            long videoLength = (long) (source.getPlaybackDuration() * 1000);

            HighlightDetector detector = new HighlightDetector(frameTimes, frameSizes,
                    offset, videoLength, minLength, maxLength);

            List<HighlightDetector.Segment2> segments = detector.buildSegments();

            // An empty segment list is handled the same way as a parse failure.
            if (segments.size() == 0) {
                RtLog2.error("RP-VideoCuration", "Video scene detection found no events");
                return fallbackAnalyze(source);
            }

            ArrayList<ItemRecord> storyItems = new ArrayList<>();
            for (HighlightDetector.Segment2 segment : segments) {
                storyItems.add(new ItemRecord(source, segment.getClipStart(),
                        segment.getClipLength(), segment.getNormalizedScore(), segment.getAbsoluteStart()));
            }

            return storyItems;

        }
        catch (Exception e)
        {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            return fallbackAnalyze(source);
        }
        finally
        {
            // Runs on every path. If openStream threw, assetStream is still null, and the
            // resulting exception is swallowed here along with any close failure.
            try
            {
                assetStream.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Builds a new FallbackSceneAnalyzer on each call, configured only with maxLength; minLength
     * does not reach the fallback.
     */
    private List<ItemRecord> fallbackAnalyze(MediaItem source) {
            RtLog2.debug("RP-VideoCuration", "Falling back to FallbackSceneAnalyzer");
            return new FallbackSceneAnalyzer(maxLength).getStoryItems(source);
    }
}
