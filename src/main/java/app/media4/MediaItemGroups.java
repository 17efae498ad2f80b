/*
 * Holds one list of all media items plus three sub-lists, storing each reference as passed so
 * later changes by any holder are shared.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public class MediaItemGroups {

    private List<MediaItem> allItems;
    private List<MediaItem> firstGroup;
    private List<MediaItem> secondGroup;
    private List<MediaItem> thirdGroup;

    public MediaItemGroups(List<MediaItem> allItems, List<MediaItem> firstGroup, List<MediaItem> secondGroup, List<MediaItem> thirdGroup) {
        this.allItems = allItems;
        this.firstGroup = firstGroup;
        this.secondGroup = secondGroup;
        this.thirdGroup = thirdGroup;
    }

    /**
     * Iterates only allItems; the class is not Iterable, so callers call this directly rather than
     * using for-each.
     */
    public Iterator<MediaItem> iterator() {
        return this.allItems.iterator();
    }

    public List<MediaItem> getFirstGroup() {
        return firstGroup;
    }

    public List<MediaItem> getSecondGroup() {
        return secondGroup;
    }

    public List<MediaItem> getThirdGroup() {
        return thirdGroup;
    }
}
