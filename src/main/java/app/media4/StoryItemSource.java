/*
 * Supplies the story item records that belong to a given media item.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

public interface StoryItemSource {
    List<ItemRecord> getStoryItems(MediaItem mediaItem);
}
