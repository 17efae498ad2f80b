package store;

import app.media3.MediaItem2;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Record;

/**
 * Per-source origin data kept beside an item's metadata row (for example a Dropbox path and
 * link), keyed by the metadata item id.
 */
public interface ItemStore {
    AlterableTable getTable();

    void fillRecord(Record metadataItem, MediaItem2.Origin origin, Long metadataItemId);

    Record getMetadataItem(Long metadataItemId);
}
