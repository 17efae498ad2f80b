package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ElementalStoryGrouper class groups the Timeline (MediaItems) into elemental stories.
 */
public class ElementalStoryGrouper {
    /**
     * return segregated list of ElementalStory for the provided mediaItems list
     * @param mediaItems media items to group
     * @return grouped elemental stories, empty if there are no media items
     */
    public static List<ElementalStory> groupIntoStories(List<MediaItem> mediaItems) {

        List<ElementalStory> elementalStories = new ArrayList<>();
        // Null or empty input yields an empty list, so the final add below never sees a null
        // story.
        if (mediaItems == null || mediaItems.size() == 0) {
            return elementalStories;
        }

        ElementalStory currentStory = null;
        for (int i = 0; i < mediaItems.size(); ++i) {
            MediaItem nextMediaItem = mediaItems.get(i);
            // A fresh out-parameter for each item, filled in by StoryJoinRules.canJoinStory.
            boolean[] locationFound = new boolean[1];

            if (currentStory == null) {
                currentStory = new ElementalStory(nextMediaItem);
            } else {
                if (canJoinStory(currentStory, mediaItems, i, locationFound)) {
                    currentStory.addMediaItem(nextMediaItem);
                    // The item is added to the story's location only when the join rules found no
                    // matching location.
                    if (!locationFound[0]) {
                        currentStory.addItemToLocation(nextMediaItem);
                    }
                } else {
                    elementalStories.add(currentStory);
                    currentStory = new ElementalStory(nextMediaItem);
                }
            }
        }

        // The open story is flushed here, so any non-empty input yields at least one story.
        elementalStories.add(currentStory);

        return elementalStories;
    }

    /**
     * return true if the current media item is capable of added to the given paramenter story i.e.
     * based on date, location critera it belong to the given story.
     * @param elementalStory story to join
     * @param mediaItems all media items
     * @param index index of the media item to check
     * @param locationFound set to whether a matching location was found
     * @return true if the media item belongs to the story
     */
    private static boolean canJoinStory(ElementalStory elementalStory, List<MediaItem> mediaItems, int index, boolean[] locationFound) {
        if (elementalStory == null) return false;
        MediaItem mediaItem = mediaItems.get(index);
        Date storyEndDate = elementalStory.getLastItem() != null ? elementalStory.getLastItem().getCreationDate() : null;
        // The join rules run even when the day check fails, so locationFound is set either way.
        // Both checks must pass to join.
        boolean joinable = StoryJoinRules.canJoinStory(elementalStory, mediaItems, index, locationFound);
        boolean sameDay = app.media4.MediaGroupLabels.isSameDay(mediaItem.getCreationDate(), storyEndDate);
        return joinable && sameDay;
    }
}
