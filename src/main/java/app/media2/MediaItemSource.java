/*
 * Loads media items either by label or by record ids within a sync source.
 */
package app.media2;

import com.gallavio.client.source.Label;
import com.altarel.realtimes.MediaItem;

import java.util.List;

import app.plugins.SyncSource;

public interface MediaItemSource {
    List<MediaItem> getMediaItemsByLabel(Label label);
    List<MediaItem> getMediaItemsByIds(List<Long> itemIds, SyncSource source);
}
