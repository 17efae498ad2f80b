package com.altarel.realtimes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.media4.BufferedMediaItemProvider;
import app.media4.RtLog2;
import app.media4.StoryProvider;

/**
 * GranularStoryCreator class is concrete implementation of StoryProvider. It groups
 * related MediaItems based on time and location windows scaled by the granulation factor.
 */
public class GranularStoryCreator implements StoryProvider {

    /**
     * Helper function to scale a value from one range to another
     * @param x - Value to be scaled
     * @param min1 - min of old range
     * @param max1 - max of old range
     * @param min2 - min of new range
     * @param max2 - max of new range
     * @return scaled value in new range
     */
    private double scaleToRange(double x, double min1, double max1, double min2, double max2){
        // Linear map. With 0..1 mapped to 900000..7.2E06, a factor of 0.5 gives 4050000.
        return (x - min1) * (max2 - min2)/(max1 - min1) + min2;
    }

    /**
     * Helper function use to check if both the photos are from same location. Based on factor it is
     * scaled it to range and check the distance between the two
     * @param mediaItem new media item
     * @param prevItem previous media item
     * @param factor granulation factor
     * @return true if close enough or if the location cannot be checked
     */
    private boolean isCloseInLocation(MediaItem mediaItem, MediaItem prevItem, float factor){
        //if this factor is 1, we've determined that it shouldn't be checked
        if(Math.abs(factor - 1) < 1E-5f) return true;
        // Location is compared only when both items have one; otherwise it never blocks grouping.
        // The threshold runs from 3.10686 at factor 0 to about 31.07 at factor 1, in
        // isWithinDistance's unit.
        if(prevItem.hasGeoLocation() && mediaItem.hasGeoLocation()){
            return prevItem.getLocation().isWithinDistance(mediaItem.getLocation(),
                    scaleToRange(factor, 0, 1, 3.10686, 31.068600000000004));
        }
        return true;
    }


    /**
     * Helper function use to check if both Dates are with in Long Window.
     * Long windows spans 3 hours to 2 days
     * @param itemDate first date
     * @param prevItemDate second date
     * @param factor granulation factor
     * @return true if within the window
     */
    private boolean isWithinLongWindow(Date itemDate, Date prevItemDate, float factor){
        // In milliseconds, 1.08E07 is 3 hours and 1.728E08 is 2 days. A factor of 0.5 gives
        // 91800000 ms (25.5 hours); the gap must be strictly less.
        return Math.abs(itemDate.getTime() - prevItemDate.getTime()) < scaleToRange(factor, 0, 1, 1.08E07, 1.728E08);
    }

    /**
     * Helper function use to check if both Dates are with in Short Window.
     * Short windows spans 15 min to 2 hours
     * @param itemDate first date
     * @param prevItemDate second date
     * @param factor granulation factor
     * @return true if within the window
     */
    private boolean isWithinShortWindow(Date itemDate, Date prevItemDate, float factor){
        // 900000 ms is 15 minutes and 7.2E06 is 2 hours. A factor of 0.5 gives 4050000 ms (67.5
        // minutes).
        return Math.abs(itemDate.getTime() - prevItemDate.getTime()) < scaleToRange(factor, 0, 1, 900000.0, 7.2E06);
    }
    @Override
    public List<Story> buildStories(StoryBuilder builder) {
        List<Story> homeEvents = new ArrayList<>();
        int minItemsInEvent = builder.getMinMediaItemsPerStory();
        int maxItemsInEvent = builder.getMaxMediaItemsPerStory();
        RtLog2.debug("RTSDK-StoryCreation", "Starting REALTIMES event grouping! Version: " + VersionInfo.SDK_VERSION + " "
                 + "Important thresholds - minItemsInEvent: " + minItemsInEvent + " maxItemsInEvent: " + maxItemsInEvent);
        // The zone offset is refreshed from StoryTitles.calendar before grouping starts.
        StoryTitles.zoneOffset = StoryTitles.calendar.get(Calendar.ZONE_OFFSET);

        Context context = builder.getContext();
        BufferedMediaItemProvider cursor = new BufferedMediaItemProvider(builder.getMediaItemProvider());
        boolean foundNext = cursor.moveToFirst();
        Story currStory = null;
        while (foundNext) {
            MediaItem nextMediaItem = cursor.getMediaItem();

            // Null items and items without a creation date are skipped and never start a story.
            if (nextMediaItem == null) {
                foundNext = cursor.moveToNext();
                continue;
            }

            Date nextDate = nextMediaItem.getCreationDate();
            if(nextDate == null){
                RtLog2.warn("RTSDK-StoryCreation", "Ignoring the MediaItem , since there was no creation date specified ");
                foundNext = cursor.moveToNext();
                continue;
            }

            boolean groupItem = false;
            if (currStory != null) {
                MediaItem lastItem = currStory.getLastItem();
                // The short window is measured from the story's last item and the long window from
                // its first. Short gaps can chain, but no item lies farther than the long window
                // from the first.
                Date shortWindowEndDate = lastItem.getCreationDate();
                Date longWindowStartDate = currStory.getMediaItems().get(0).getCreationDate();
                float factor = builder.getGranulationFactor();
                if (isWithinShortWindow(shortWindowEndDate, nextDate, factor) && isWithinLongWindow(longWindowStartDate, nextDate, factor) && isCloseInLocation(lastItem, nextMediaItem, factor)) {
                    groupItem = true;
                }
            }

            if (groupItem) {
                currStory.addMediaItem(nextMediaItem);
                currStory.addItemToLocation(nextMediaItem);
            }
            // A story closes when the item does not fit or the story has reached maxItemsInEvent;
            // a new story then starts with the current item unless it was already grouped.
            if (!groupItem || (currStory != null && currStory.getCount() >= maxItemsInEvent)) {
                //Check if event is a good one
                if (currStory != null && currStory.getCount() >= minItemsInEvent) {
                    RtLog2.debug("RTSDK-StoryCreation", "Group item is false, Cluster size is: "
                            + currStory.getCount());
                    Story generatedTitleStory = StoryTitles.generateTitle(currStory, null, context, builder);
                    homeEvents.add(generatedTitleStory);
                    RtLog2.debug("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                    builder.getStoryConsumer().onStoryCreated(builder, generatedTitleStory);
                }

                currStory = groupItem ? null : StoryTitles.createStory(nextMediaItem, StoryType.HOME_EVENT);
            }
            foundNext = cursor.moveToNext();
        }

        // The last open story is flushed under the same minimum rule.
        if (currStory != null && currStory.getCount() >= minItemsInEvent) {
            Story generatedTitleStory = StoryTitles.generateTitle(currStory, null, context, builder);
            homeEvents.add(generatedTitleStory);
            builder.getStoryConsumer().onStoryCreated(builder, generatedTitleStory);
        }

        return homeEvents;
    }
}
