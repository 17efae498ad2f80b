/*
 * Splits one video item into CurationEvents. getGroups opens the item's content stream and parses
 * frame times and frame sizes. It passes them, with the item's creation time, duration and the
 * scanner's start and end bounds, to SceneSegmenter and turns each segment into an event. When
 * parsing yields no data, no segment is found, or anything throws, it falls back to a
 * MaxDurationSegmenter built from endMillis.
 */
package app.media4;

import android.content.Context;

import com.altarel.realtimes.MediaItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoCurationScanner implements MediaGroupSource
{
    private long startMillis;
	private long endMillis;
	private Context context;

	public VideoCurationScanner(Context context, long startMillis, long endMillis)
	{
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.context = context;
	}

	private List<CurationEvent> fallbackScenes(MediaItem videoItem)
	{
		// Only endMillis reaches the fallback segmenter; startMillis is not passed.
		return new MaxDurationSegmenter(endMillis).getGroups(videoItem);
	}

	@Override
	public List<CurationEvent> getGroups(MediaItem videoItem)
	{
		InputStream is = null;
		try
		{
			is = context.getContentResolver().openInputStream(videoItem.getAssetUri());
			VideoTrackParser vp = new VideoTrackParser(is);

			long[] times = vp.getFrameTimesMs();
			int[] sizes = vp.getFrameSizes();
			// A missing frame-time or frame-size array counts as a failed parse.
			if(times == null || sizes == null)
			{	// failed to parse video
				// give up, use the max duration algorithm
				return fallbackScenes(videoItem);
			}
			SceneSegmenter scenes = new SceneSegmenter(times, sizes, videoItem.getCreationDate().getTime(),
					                                   videoItem.getDuration(), startMillis, endMillis);
			List<SceneSegmenter.Segment2> segs = scenes.segments();
			if (segs.size() == 0)
			{
				RtLog2.error("RP-VideoCuration", "Video scene detection found no events");
				// failed to find a scene
				// give up, use the max duration algorithm
				return fallbackScenes(videoItem);
			}
			List<CurationEvent> events = new ArrayList<>();
			for (SceneSegmenter.Segment2 segment : segs)
			{
				events.add(new CurationEvent(videoItem,
				                             segment.getStart(),
				                             segment.getClippedLength(),
				                             segment.getRelativeScore(),
				                             segment.getAbsoluteStart()));
			}
			return events;
		}
		catch (Exception ex)
		{
			// failed to parse video
			// give up, use the max duration algorithm
			return fallbackScenes(videoItem);
		}
		finally
		{
			try
			{
				// If openInputStream throws, is is still null and this close throws
				// NullPointerException. The catch swallows it, so the fallback result is still
				// returned.
				is.close();
			}
			catch (Exception ignored) {}
		}
	}

}
