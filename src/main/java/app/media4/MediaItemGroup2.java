package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * Contains items in the same group.
 */
public class MediaItemGroup2 {
    /**
     * The group key.
     */
    private String name;

    /**
     * The list of media items.
     */
    private List<MediaItem> items;

    /**
     * The list is kept by reference, so later changes to it show in the group.
     */
    MediaItemGroup2(String key, List<MediaItem> items) {
        this.name = key;
        this.items = items;
    }
}
