package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * provides media group data source
 */
public interface MediaGroupSource {
    /**
     * Returns the CurationEvent groups for the given media item.
     */
    List<CurationEvent> getGroups(MediaItem mediaItem);
}
