/*
 * Turns the story player's result intent into the SDK's media items for the host.
 */
package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * What the story player hands back: the videos the user saved while playing.
 */
public class StoryPlayerResponse {
    private final List<MediaItem> savedStoryVideoItems = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public StoryPlayerResponse(Intent data) {
        // A null intent or a missing "SavedVideos" extra leaves the list empty; each saved proxy
        // becomes a MediaItem, in the extra's order.
        ArrayList<MediaItemProxy> videos = data != null ? (ArrayList<MediaItemProxy>) data.getSerializableExtra("SavedVideos") : null;
        if (videos != null) {
            for (MediaItemProxy proxy : videos) {
                savedStoryVideoItems.add(MediaItem.fromProxy(proxy));
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MediaItem> getSavedStoryVideoItems() {
        return savedStoryVideoItems;
    }
}
