package app.media4;

import androidx.annotation.NonNull;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.aistories.Tag;
import com.altarel.realtimes.aistories.TagsCache;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A class used to determine whether a photo is "undesirable".  Undesirable
 * photos are photos that should not be in a story.
 */
public class PhotoTagFilter {
    /**
     * A match here counts toward both undesirable rules. Lists are lowercase to match the lowered
     * tag names.
     */
    private final List<String> textTags = Arrays.asList(
        "text",
        "paper",
        "page",
        "document",
        "license",
        "whiteboard",
        "white board",
        "airmail",
        "billboard",
        "credit card",
        "id card",
        "id cards",
        "magazine",
        "menu",
        "newspaper",
        "text message");

    /**
     * These tags count only toward the four-tag total in the second rule. On their own they never
     * make a photo undesirable.
     */
    private final List<String> objectTags = Arrays.asList(
        "advertisement",
        "banner",
        "book",
        "box",
        "brochure",
        "business card",
        "calligraphy",
        "diary",
        "flyer",
        "furniture",
        "handwriting",
        "label",
        "plot",
        "poster",
        "ticket",
        "word",
        "calendar",
        "computer",
        "computer hardware",
        "crossword puzzle",
        "desktop",
        "diagram",
        "display",
        "electronics",
        "hardware",
        "lcd screen",
        "monitor",
        "projection screen",
        "qr code",
        "screen",
        "texting",
        "wall");

    /**
     * Person tags fall in neither group, so they never block the all-undesirable rule.
     */
    private final List<String> personTags = Arrays.asList(
        "human",
        "person");

    private final TagsCache tagsCache;

    /**
     * Constructor
     * @param tagsCache the tags cache to use for determining tags.
     */
    public PhotoTagFilter(@NonNull TagsCache tagsCache) {
        this.tagsCache = tagsCache;
    }

    // Debug output is disabled.
    private void logDebug(String msg) {}

    /**
     * Determines whether a photo is undesirable and hence should not be in a story.
     * @param item the item to check for undesirability.
     * @return true if the photo should not be in a story.
     */
    public boolean isUndesirable(@NonNull MediaItem item) {
        logDebug("  testing photo: " + item.getAssetUri());

        // Exonerate the photo if it contains a face
        CurationInfo info = item.getCurationInfo();
        // A face score above 0.3 keeps the photo whatever its tags. Null curation info skips this
        // check.
        if (info != null && info.getFacesScore() > 0.3) {
            logDebug("    item kept because face is detected - face score=" + info.getFacesScore());
            return false;
        }

        // An empty tag list leaves every count at zero, so the photo is kept.
        List<Tag> tags = tagsCache.getTags(item);
        String printTags = "";
        for (Tag tag : tags) {
            printTags += tag.name + " (" + tag.confidence + ") ";
        }
        logDebug("    tags=[ " + printTags + "]");

        // check for undesirable tags
        int undesirableTagsCount = 0;
        int undesirableTags2Count = 0;
        int otherTagsCount = 0;
        for (Tag tag: tags) {
            // The English locale avoids locale-specific case mapping, such as the Turkish dotless
            // i, breaking the matches. Duplicate tags are counted each time.
            String tagName = tag.name.toLowerCase(Locale.ENGLISH);
            if (textTags.contains(tagName)) {
                ++undesirableTagsCount;
            } else if (objectTags.contains(tagName)) {
                ++undesirableTags2Count;
            } else if (!personTags.contains(tagName)) {
                ++otherTagsCount;
            }
        }

        // The second rule also needs at least one text tag. For example, "text" plus 3 object tags
        // plus 2 other tags is undesirable, while the same with 3 other tags is kept.
        logDebug("    undesirableTagsCount=" + undesirableTagsCount + "  undesirableTags2Count=" + undesirableTags2Count + " otherTagsCount=" + otherTagsCount);
        // 2 cases where photo is considered undesirable
        // case 1 --- all tags are undesirable (at least 1 undesirable tag is required)
        // case 2 --- at least 4 of the undesirable tags and no more than 2 of the other tags
        return (undesirableTagsCount > 0 && otherTagsCount == 0) ||
                (undesirableTagsCount > 0 && (undesirableTagsCount + undesirableTags2Count) >=4 && otherTagsCount < 
                        3);
    }
}
