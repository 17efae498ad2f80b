/*
 * Memoizes per-item tags from a TagsProvider under a fixed fetch budget, keyed by item identifier.
 * getTags holds the raw list and spends budget only on an item's first lookup; getHashMapCache
 * builds a lowercased name-to-tag map on top of it and memoizes that too.
 */
package com.altarel.realtimes.aistories;

import androidx.annotation.NonNull;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.media4.RtLog2;

public class TagsCache {
    private static final String logTag = "TagsCache";

    private final TagsProvider tagsProvider;
    private final HashMap<String, List<Tag>> tagsByItem;
    private int remainingFetches;

    private final HashMap<String, HashMap<String, Tag>> tagMapByItem;

    public TagsCache(TagsProvider tagsProvider, int maxTaggingRequests) {
        this.tagsProvider = tagsProvider;
        this.remainingFetches = maxTaggingRequests;
        this.tagsByItem = new HashMap<>();
        this.tagMapByItem = new HashMap<>();
    }

    @NonNull
    public HashMap<String, Tag> getHashMapCache(MediaItem mediaItem) {
        if (tagMapByItem.containsKey(mediaItem.getIdentifier())) {
            return tagMapByItem.get(mediaItem.getIdentifier());
        }

        List<Tag> tags = getTags(mediaItem);
        HashMap<String, Tag> tagMap = new HashMap<>();

        for (Tag tag : tags) {
            // Keys use the English locale; of two tags whose names differ only in case, the later
            // one wins.
            tagMap.put(tag.name.toLowerCase(Locale.ENGLISH), tag);
        }

        tagMapByItem.put(mediaItem.getIdentifier(), tagMap);
        return tagMap;
    }


    @NonNull
    public List<Tag> getTags(MediaItem mediaItem) {
        if (tagsByItem.containsKey(mediaItem.getIdentifier())) {
            return tagsByItem.get(mediaItem.getIdentifier());
        }

        List<Tag> tags;

        // Post-decrement: a budget of 2 fetches the first two new items. Later new items get an
        // empty list, which is cached, so they stay untagged for the life of this cache.
        if (remainingFetches-- > 0) {
            tags = tagsProvider.getTags(mediaItem);
        } else {
            RtLog2.debug(logTag, "Max tagged image limit reached for this story. Tags not fetched from TagsProvider");
            tags = new ArrayList<>();
        }

        tagsByItem.put(mediaItem.getIdentifier(), tags);
        return tags;
    }
}
