package com.altarel.realtimes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.media4.BufferedMediaItemProvider;

/**
 * FlashbackStoryGrouper class group given list of {@link MediaItem} for the given
 * {@link FlashbackPeriodType}
 */
class FlashbackStoryGrouper {

    /**
     * Every period starts with one item, so a new period's count is at least 1.
     */
    private FlashbackPeriodInTime createPeriodStory(MediaItem mediaItem, FlashbackPeriodType groupingType, int yearIndex) {
        FlashbackPeriodInTime newPeriodStory = new FlashbackPeriodInTime(groupingType, yearIndex);
        newPeriodStory.addMediaItem(mediaItem);
        return newPeriodStory;
    }

    /**
     * Each finished period goes to the consumer as soon as it closes; the consumer may be null.
     */
    List<Story> groupByPeriod(Date targetPeriod, StoryBuilder builder, FlashbackPeriodType groupingType, Context context) {
        List<Story> result = new ArrayList<Story>();

        StoryConsumer consumer = builder.getStoryConsumer();
        BufferedMediaItemProvider cursor = new BufferedMediaItemProvider(builder.getMediaItemProvider());
        boolean hasNext = cursor.moveToFirst();
        FlashbackPeriodInTime currentFlashbackPeriod = null;
        PeriodMatcher criteriaHolder = PeriodMatcherFactory.matcherFor(groupingType);

        int baseYear;
        // The year index is baseYear minus the item's year: 0 for the target year, 1 for the year
        // before. -1 means no period is open.
        int currentPeriodYearIndex = -1;
        {
            Calendar rightnow = Calendar.getInstance();
            rightnow.setTime(targetPeriod);
            baseYear = rightnow.get(Calendar.YEAR);
        }

        Calendar assetCalendar = Calendar.getInstance();

        while (hasNext) {
            MediaItem mediaItem = cursor.getMediaItem();

            // Null items and items without a creation date are skipped without closing the open
            // period.
            if (mediaItem == null) {
                //ignore problematic media items
                hasNext = cursor.moveToNext();
                continue;
            }
            if (mediaItem.getCreationDate() == null) {
                //ignore photos without a creation date
                hasNext = cursor.moveToNext();
                continue;
            }

            //is the creationDate within the period we're looking for?
            if (criteriaHolder.matches(targetPeriod, mediaItem)) {

                if (currentFlashbackPeriod != null) {   // a flashback period is in progress. Check if is from the same year.
                    assetCalendar.setTime(mediaItem.getCreationDate());
                    int yearIndexForThisFlashback = baseYear - assetCalendar.get(Calendar.YEAR);
                    // A matching item from another year closes the open period and starts a new
                    // one for that year.
                    if (currentPeriodYearIndex == yearIndexForThisFlashback) { // was the photo taken within the same year or from different ones?
                        // same year
                        currentFlashbackPeriod.addMediaItem(mediaItem);
                    } else {
                        // It is valid story only if it has at least 1 item.
                        if (currentFlashbackPeriod.getCount() >= 1) {
                            //check if there are enough photos in this flashback to make it valid
                            //if it IS, then we can remember it!
                            result.add(currentFlashbackPeriod);
                            //also tell the consumer that this story was created
                            if (consumer != null) {
                                consumer.onStoryCreated(builder, currentFlashbackPeriod);
                            }
                            // Change year index
                            currentPeriodYearIndex = yearIndexForThisFlashback;
                            currentFlashbackPeriod = createPeriodStory(mediaItem, groupingType, yearIndexForThisFlashback);
                        }
                    }
                } else {
                    // no period in progress
                    // grab a period to aggregate this criteria
                    assetCalendar.setTime(mediaItem.getCreationDate());
                    int yearIndexForThisFlashback = baseYear - assetCalendar.get(Calendar.YEAR);
                    currentPeriodYearIndex = yearIndexForThisFlashback;
                    currentFlashbackPeriod = createPeriodStory(mediaItem, groupingType, yearIndexForThisFlashback);
                }

            } else {
                //this photo can't be added to the current set
                if (currentFlashbackPeriod != null && currentFlashbackPeriod.getCount() > 1) {
                    //If we have more than 1 item in the possible flashback, add to result
                    result.add(currentFlashbackPeriod);

                    //also tell the consumer that this story was created
                    if (consumer != null) {
                        consumer.onStoryCreated(builder, currentFlashbackPeriod);
                    }
                    currentFlashbackPeriod = null;
                }
                // After this reset, a matching item whose index is not -1 cannot join a period
                // left open here, so that period is emitted and a new one begins.
                currentPeriodYearIndex = -1;
            }

            hasNext = cursor.moveToNext();
        }
        // there could be a pending story
        if (currentFlashbackPeriod != null && currentFlashbackPeriod.getCount() >= 1) {
            // Only this trailing period goes through StoryTitles.generateTitle; periods emitted
            // in the loop are added as built.
            Story generatedTitleStory = StoryTitles.generateTitle(currentFlashbackPeriod, null, context, builder);
            result.add(generatedTitleStory);
            //also tell the consumer that this story was created
            if (consumer != null) {
                consumer.onStoryCreated(builder, generatedTitleStory);
            }
        }

        return result;
    }

}
