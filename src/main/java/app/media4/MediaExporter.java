package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * One step of choosing a photo book's photos: it takes out of the list the photos it rejects and
 * returns them as a named group.
 */
public interface MediaExporter {
    MediaItemGroup2 buildTask(List<MediaItem> mediaItems);

    String getName();
}
