/*
 * Picks up to limit media items from a list. rank sorts the caller's list in place by date and
 * splits off extras and below-threshold discards using inherited helpers. It then groups the
 * remaining items and takes one best item from each group of size at least 3, largest count first.
 * If that yields fewer than limit items, fillToTarget tops up from sparse groups toward about two
 * thirds of limit, and addFallback fills the rest in scoreComparator order. The groups list is
 * re-sorted in place on every pass.
 */
package app.media4;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountLimitedSelector extends MediaItemRanker {
    private int limit;

    /**
     * Orders groups by getCount from largest to smallest, so a group with count 7 comes before one
     * with count 3.
     */
    private static Comparator<ElementalEventItemGroup> DESCENDING_COUNT = new Comparator<ElementalEventItemGroup>() {
        @Override
        public int compare(ElementalEventItemGroup lhs, ElementalEventItemGroup rhs) {
            return rhs.getCount() - lhs.getCount();
        }
    };

    public CountLimitedSelector(int limit) {
        this.limit = limit;
    }

    @Override
    public RankResult rank(List<MediaItem> items) {
        Collections.sort(items, dateComparator);
        List<MediaItem> locationPhotos = pickExtras(items);
        List<MediaItem> discards = extractBelowThreshold(items);
        List<ElementalEventItemGroup> groups = MediaItemGrouper.groupItems(items);
        List<MediaItem> result = pickFromGroups(groups);

        // pickFromGroups checks the size before each add, so result never exceeds limit and this
        // branch returns exactly limit items.
        if (result.size()>=limit)
        {
            return new RankResult(result, discards, locationPhotos);
        }

        fillToTarget(result, groups);

        addFallback(result, groups);

        return new RankResult(result, discards, locationPhotos);
    }

    void fillToTarget(List<MediaItem> result, List<ElementalEventItemGroup> groups) {
        // With limit 10, targetCount is (int) 6.6 = 6.
        int targetCount = (int) (limit * 0.66);
        // Each pass either adds at least one item or stops the loop, and result cannot grow past
        // targetCount, so the loop ends.
        boolean itemsAdded = true;
        while (itemsAdded && result.size() < targetCount) {
            Collections.sort(groups, DESCENDING_COUNT);
            itemsAdded = false;
            for (int i = 0; i < groups.size() && result.size() < targetCount; i++) {
                if (isSparse(groups.get(i))) {
                    result.add(groups.get(i).getBestItem());
                    itemsAdded = true;
                }
            }
        }
    }

    boolean isSparse(ElementalEventItemGroup group) {
        // A group qualifies when its count is at least 3, fewer than a third of its size is
        // selected, and its selected count is at most (int)(limit * 0.33); with limit 10 that cap
        // is 3.
        return group.getCount()>=3 && group.getSelectedCount() < group.getSize() * 0.33 && (int)(limit * 0.33) >= group.getSelectedCount();
    }

    void addFallback(List<MediaItem> result, List<ElementalEventItemGroup> groups) {
        List<MediaItem> groupItems = new ArrayList<>();
        for (ElementalEventItemGroup group: groups) {
            groupItems.addAll(group.getItems());
        }
        // Items from every group are pooled and then taken in scoreComparator order until result
        // reaches limit.
        Collections.sort(groupItems, scoreComparator);
        for (int i=0; i<groupItems.size() && result.size()<limit; i++) {
            result.add(groupItems.get(i));
        }
    }

    List<MediaItem> pickFromGroups(List<ElementalEventItemGroup> groups) {
        List<MediaItem> result = new ArrayList<>();
        Collections.sort(groups, DESCENDING_COUNT);
        for (ElementalEventItemGroup group: groups) {
            // Groups with fewer than 3 items add nothing here, and each group adds at most one
            // item.
            if (group.getSize()>=3 && result.size()<limit) {
                result.add(group.getBestItem());
            }
        }
        return result;
    }
}
