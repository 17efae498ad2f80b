package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media4.PhotoCuration;

/**
 * The smallest story: items of one day and place. A curator takes its items one at a time as
 * representatives, best scored first; the score is how many items are still left to take.
 */
public class ElementalStory extends Story {
    private final List<MediaItem> taken = new ArrayList<>();

    public ElementalStory(MediaItem firstItem) {
        super(StoryType.HOME_EVENT, StoryGenerationType.STANDARD);
        addMediaItem(firstItem);
        addItemToLocation(firstItem);
    }

    public int getTotalCount() {
        return getCount();
    }

    /**
     * How many items were taken as representatives.
     */
    public int getDistinctCount() {
        return taken.size();
    }

    public int getScore() {
        return getTotalCount() - getDistinctCount();
    }

    /**
     * The best scored item not taken yet; null when all are taken.
     */
    public MediaItem getRepresentative() {
        List<MediaItem> candidates = new ArrayList<>(getItems());
        candidates.removeAll(taken);
        if (candidates.isEmpty()) {
            return null;
        }
        Collections.sort(candidates, PhotoCuration.BY_CURATION_SCORE);
        MediaItem best = candidates.get(0);
        taken.add(best);
        return best;
    }
}
