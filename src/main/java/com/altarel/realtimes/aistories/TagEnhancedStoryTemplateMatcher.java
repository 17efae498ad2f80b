/*
 * Decides whether a story fits a tag-based template by scoring its leading media items against the
 * template's tags and date window. matches checks the dates first and only then scores, so tags
 * are looked up only for templates whose dates fit. Scores come from countMatchingTags, which
 * reads lowercased tag maps from the shared TagsCache and counts a tag only above MIN_CONFIDENCE
 * unless confidence is ignored.
 */
package com.altarel.realtimes.aistories;

import androidx.annotation.NonNull;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.realtimes.MediaItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.media4.RtLog2;
import app.media4.Span;

public class TagEnhancedStoryTemplateMatcher {
    public static String TAG = "EnhancedStory";

    /**
     * The comparison is strict, so a tag at exactly 75.0 does not count.
     */
    public static float MIN_CONFIDENCE = 75.0f;
    public static int MAX_TAGGED_ITEMS_COUNT = 10;
    public static int INITIAL_SCORE_COUNT = 4;

    private final TagsCache tagsCache;
    private final boolean ignoreConfidence;

    public TagEnhancedStoryTemplateMatcher(TagsCache tagsCache, boolean ignoreConfidence) {
        this.tagsCache = tagsCache;
        this.ignoreConfidence = ignoreConfidence;
    }

    /**
     * Each of the first maxTags items adds 0.4 per matching optional tag, capped at 2, so 3 tags
     * give 1.2 and 6 tags give 2.0; an item whose lookup throws adds nothing.
     */
    private float scoreOptionalTags(int maxTags, @NonNull List<MediaItem> mediaItems, @NonNull List<String> optionalTags) {
        float opt_score = 0;

        int activeMaxTags = Math.min(maxTags, mediaItems.size());
        for (int i = 0; i < activeMaxTags; i++) {
            MediaItem item = mediaItems.get(i);

            try {
                int tagCount = countMatchingTags(item, optionalTags);
                opt_score += Math.min(2, 0.4f * tagCount);
            } catch (Exception e) {
                RtLog2.error(TAG, "Error getting tag " + e );
            }
        }

        return opt_score;
    }

    private boolean isWithinTemplateDates(TagsEnhancedStoryTemplate template, Date startDate, Date endDate) {
        // Both bounds are strict, so a story starting exactly on the template's start date does
        // not match.
        return startDate.after(template.getStartDate()) && endDate.before(template.getEndDate());
    }

    /**
     * Counts items, not tags: an item with any matching important tag adds exactly 1.
     */
    private float countTaggedItems(int maxTags, @NonNull List<MediaItem> mediaItems, @NonNull List<String> importantTags) {
        float scored = 0;
        int activeMaxTags = Math.min(maxTags, mediaItems.size());
        for (int i = 0; i < activeMaxTags; i++) {
            MediaItem item = mediaItems.get(i);
            try {
                int importantCount = countMatchingTags(item, importantTags);

                if (importantCount > 0) {
                    scored++;
                }
            } catch (Exception e) {
                RtLog2.error(TAG, "Error getting tag " + e );
            }
        }

        return scored;
    }

    Span computeTagScores(@NonNull List<MediaItem> mediaItems, TagsEnhancedStoryTemplate template) {
        float critical_scored = countTaggedItems(MAX_TAGGED_ITEMS_COUNT, mediaItems, template.getImportantTags());
        float opt_score = scoreOptionalTags(MAX_TAGGED_ITEMS_COUNT, mediaItems, template.getOptionalTags());
        return new Span(critical_scored, opt_score);
    }

    public int countMatchingTags(@NonNull MediaItem mediaItem, @NonNull List<String> relatedTags) {
        HashMap<String, Tag> tags = tagsCache.getHashMapCache(mediaItem);
        int count = 0;

        for (String tag : relatedTags) {
            // Template tags are lowercased the same way as the cache keys, so matching ignores
            // case; a tag listed twice in relatedTags counts twice.
            Tag taggedItem = tags.get(tag.toLowerCase(Locale.ENGLISH));
            if (taggedItem != null && (ignoreConfidence || taggedItem.confidence > MIN_CONFIDENCE)) {
                count++;
            }
        }

        return count;
    }

    public boolean matches(TagsEnhancedStoryTemplate template, List<MediaItem> mediaItems, Date startDate, Date endDate) {
        boolean matches = false;

        if (isWithinTemplateDates(template, startDate, endDate)) {
            RtLog2.debug(TAG, "story date matches template " + template.getTemplateName());

            Span scores = computeTagScores(mediaItems, template);

            // Example: with 8 items, end must reach 0.5 × 8 = 4.0 and start must reach max(1, 8 /
            // 4) = 2; with 3 items the thresholds are 1.5 and 1. Integer division gives 4 to 7
            // items the same start threshold of 1.
            int itemsToLookFor = Math.min(MAX_TAGGED_ITEMS_COUNT, mediaItems.size());
            int initialScoresToLookFor = Math.max(1, itemsToLookFor / 4);
            if (scores.end >= 0.5f * itemsToLookFor) {
                if (scores.start >= initialScoresToLookFor) {
                    matches = true;
                }
            }
        }

        return matches;
    }
}
