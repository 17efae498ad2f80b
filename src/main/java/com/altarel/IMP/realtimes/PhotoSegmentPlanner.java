/*
 * Chooses which photos become segments and gives each one the same show time. When at least two
 * segments are planned, selectItems runs the items through a curator with either a count-limited
 * or a plain ranker. It takes primary picks until the padded duration is filled, then tops up from
 * fallback picks. Otherwise every input item is used. Curator progress reaches the listener
 * through onProgress.
 */
package com.altarel.IMP.realtimes;

import android.content.ContentResolver;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.media4.CountLimitedSelector;
import app.media4.MediaItemRanker;
import app.media4.PhotoCurator;
import app.media4.Ranker;

/*
 * The PhotoSegmentPlanner class is used to create PhotoSegment objects from a set of photo MediaItem objects.
 */
public class PhotoSegmentPlanner implements PhotoCurator.ProgressListener
{
    public interface PhotoSegmentListener
    {
        // progress notification from the planner
        void onProgress(PhotoSegmentPlanner sender, float completionRate);
    }

    /*
     * private constants
     */
    
    // always show 3 photos at least.
    private static final int DEFAULT_MIN_PHOTO_COUNT = 3;

    /*
     * private variables
     */
    private PhotoSegmentListener listener;

    private long interval;
    private int minCount;
    private int flags;
    private long segmentCount;
    private long totalDuration;

    /*
     * Initialize a PhotoSegmentPlanner
     */
    public PhotoSegmentPlanner(long defaultPhotoShowTime, long totalDuration, int missingVideoSegmentCount, long totalSegmentCount, int flags, PhotoSegmentListener listener)
    {
        interval = defaultPhotoShowTime;
        // The budget is padded: the input duration plus a third, plus half of it for each segment
        // beyond two, using integer division. Example: 9000 ms with 4 segments gives 9000 + 3000 +
        // 9000 = 21000.
        this.totalDuration = totalDuration + totalDuration / 3;

        if (totalSegmentCount >= 2) {
            this.totalDuration += (totalSegmentCount - 2) * totalDuration / 2;
        }

        minCount = missingVideoSegmentCount;
        segmentCount = totalSegmentCount;
        this.listener = listener;
        this.flags = flags;
    }

    /*
     * Implement ProgressListener.onProgress
     */
    @Override
    public void onProgress(float completionRate)
    {
        // The listener must be non-null whenever the curator reports progress.
        listener.onProgress(this, completionRate);
    }

    /*
     * Select a target number of photos
     */
    public List<PhotoSegment> selectItems(List<MediaItem> items, ContentResolver contentResolver)
    {
        if (segmentCount >= 2) {
            // create a list of photos

            List<MediaItem> l = new ArrayList<>();

            // flag 0x800 requests a selection limited to the number of photos that fit in the duration
            boolean requiresQualityCuration = (flags & 0x800) != 0;
            MediaItemRanker ranker;
            if (totalDuration > 0 && requiresQualityCuration) {
                // The interval must be nonzero on this path. The cap is the budget divided by the
                // show time.
                ranker = new CountLimitedSelector((int) Math.ceil(totalDuration / interval));
            } else {
                ranker = new MediaItemRanker();
            }

            PhotoCurator curator = new PhotoCurator(ranker, this);
            Ranker.RankResult result = curator.curate(items, true, contentResolver);

            long currentTime = 0;
            if (totalDuration > 0) {
                Iterator<MediaItem> primaryItemsI = result.getPrimaryItems();
                while (primaryItemsI.hasNext()) {
                    l.add(primaryItemsI.next());
                    currentTime += interval;
                    // Stops as soon as the photos cover the budget, so the last one may run past
                    // it by less than one interval.
                    if (currentTime >= totalDuration) {
                        break;
                    }
                }
    
                if (l.size() > 0 && currentTime < totalDuration) {
                    // Fallbacks only raise the count toward three minus minCount, and the
                    // pre-decrement admits exactly that many. Example: minCount 1 with one primary
                    // photo gives 2 - 1 = 1 fallback.
                    int matchesNeeded = Math.max(0, DEFAULT_MIN_PHOTO_COUNT - minCount) - l.size();
                    Iterator<MediaItem> fallbackItemsI = result.getFallbackItems();
                    while (fallbackItemsI.hasNext() && --matchesNeeded >= 0 && currentTime < totalDuration) {
                        l.add(fallbackItemsI.next());
                        currentTime += interval;
                    }
                } else {
                    // Reached when there are no primary picks or the budget is already full. In
                    // the first case fallbacks fill the whole budget, and in the second none are
                    // added.
                    Iterator<MediaItem> fallbackItemsI = result.getFallbackItems();
                    while (fallbackItemsI.hasNext() && currentTime < totalDuration) {
                        l.add(fallbackItemsI.next());
                        currentTime += interval;
                    }
                }
            } else {
                Iterator<MediaItem> primaryItemsI = result.getPrimaryItems();
                while (primaryItemsI.hasNext()) {
                    l.add(primaryItemsI.next());
                }
    
                // take only the fallback items needed to meet the minimum photo requirement
                int matchesNeeded = Math.max(0, DEFAULT_MIN_PHOTO_COUNT - minCount) - l.size();
                Iterator<MediaItem> fallbackItemsI = result.getFallbackItems();
                while (fallbackItemsI.hasNext() && --matchesNeeded >= 0) {
                    l.add(fallbackItemsI.next());
                }
            }

            // Without this step (fewer than two segments planned), the input items pass through
            // unchanged.
            items = l;
        }

        List<PhotoSegment> photoSegments = new ArrayList<>();

        // create photo segments
        for (MediaItem item:items) {
            photoSegments.add(new PhotoSegment(item, interval));
        }

        return photoSegments;
    }
}
