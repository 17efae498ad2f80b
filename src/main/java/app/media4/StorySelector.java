/*
 * Picks up to a limit of photos for a story. curate sorts the input by date and collects
 * duplicate, blurry and non-personal lists through inherited helpers, then groups the input into
 * stories and takes one representative per story of at least three items, in descending score
 * order. If that falls short of the limit, it adds representatives of eligible stories up to about
 * two thirds of the limit, then fills up to the limit from all story items ordered by curation
 * score, even if some are already chosen.
 */
package app.media4;

import com.altarel.realtimes.ElementalStory;
import com.altarel.realtimes.ElementalStoryGrouper;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorySelector extends PhotoCuration
{
    public StorySelector(int maxItems)
    {
        limit = maxItems;
    }

    @Override
    public MediaItemGroups curate(List<MediaItem> input)
    {
        Collections.sort(input, BY_DATE);

        List<MediaItem> duplicates = removeDuplicates(input);
        List<MediaItem> blurry     = removeBlurry(input);
        List<MediaItem> nonPersonal = removeNonPersonal(input);

        List<ElementalStory> items = ElementalStoryGrouper.groupIntoStories(input);
        List<MediaItem> include = pickStoryItems(items);

        if (include.size() >= this.limit) {
            return new MediaItemGroups(include, blurry, duplicates, nonPersonal);
        }

        // no more than 2/3, with 1/3 distinctiveness rule
        fillFromStories(include, items);

        // because sometimes 2/3 is not enough
        // do anything to fill, even if dupes
        fillFromAllItems(include, items);

        return new MediaItemGroups(include, blurry, duplicates, nonPersonal);
    }

    void fillFromStories(List<MediaItem> results, List<ElementalStory> items)
    {
        boolean changed = true;
        // For example, limit 10 gives (int) 6.6 = 6.
        int maxCount = (int)(0.66 * limit);
        // Eligibility does not depend on results, so each later pass adds the same representatives
        // again until maxCount is reached. If no story is eligible, the loop ends after one pass.
        while (changed && results.size() < maxCount) {
            changed = false;
            Collections.sort(items, storyOrder);
            for (int i = 0; i < items.size() && results.size() < maxCount; i++) {
                if (isEligibleStory(items.get(i))) {
                    results.add(items.get(i).getRepresentative());
                    changed = true;
                }
            }
        }
    }

    boolean isEligibleStory(ElementalStory story)
    {
        // Three conditions: the score is at least 3, the distinct count is under a third of the
        // total, and the distinct count is at most (int)(0.33 × limit). With limit 10 and a
        // 12-item story, the distinct count must be below 3.96 and at most 3.
        return (story.getScore() >= 3)
                &&  (story.getDistinctCount() < 0.33 * story.getTotalCount())
                && ((int)(0.33 * (double) limit) >= story.getDistinctCount());
    }

    void fillFromAllItems(List<MediaItem> results, List<ElementalStory> items)
    {
        List<MediaItem> all = new ArrayList<>();
        for (ElementalStory s : items) {
            all.addAll(s.getItems());
        }
        Collections.sort(all, BY_CURATION_SCORE);
        // Stops at the limit; items already in results may be added again.
        for (int i = 0; i < all.size() && results.size() < limit; i++) {
            results.add(all.get(i));
        }
    }

    List<MediaItem> pickStoryItems(List<ElementalStory> items)
    {
        List<MediaItem> results = new ArrayList<>();

        Collections.sort(items, storyOrder);

        for (ElementalStory m : items) {
            // Stories of fewer than three items are skipped, and the loop stops as soon as the
            // limit is reached.
            if (m.getTotalCount() < 3) {
                continue;
            }
            if (results.size() >= limit) {
                break;
            }
            results.add(m.getRepresentative());
        }

        return results;
    }

    private static Comparator<ElementalStory> storyOrder = new Comparator<ElementalStory>() {
        @Override
        public int compare(ElementalStory a, ElementalStory b) {
            // Subtraction orders the stories by descending score.
            return b.getScore() - a.getScore();
        }
    };

    private int limit;
}
