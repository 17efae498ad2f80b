/*
 * Builds the info rows shown for a music item: filename, size and origin rows from TupleUtils,
 * with no date row, then a Dropbox path row when the ItemStore holds a metadata record for the
 * item. Rows are appended in that order, so the path row, when present, comes last.
 */
package dropbox;

import app.localization.MessageResolver;
import app.mediametadata.MetadataQuery;

import store.ItemStore;

import com.gallavio.client.storage.Record;
import com.gallavio.util.AppLogger;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class DropboxMusicInfoFactory implements MetadataQuery {

    private final ItemStore itemStore;

    public DropboxMusicInfoFactory(ItemStore itemStore) {
        this.itemStore = itemStore;
    }

    @Override
    public List<QueryRow> queryRelations(Record item, String view, MessageResolver localization) {
        List<QueryRow> rels = new ArrayList<QueryRow>();
        TupleUtils.addFilenameInfo(item, rels);
        TupleUtils.addFileSizeInfo(item, rels, localization);
        TupleUtils.addOriginInfo(item, rels, localization);

        // The item's key must be a Long, or this cast throws; without a metadata record only the
        // generic rows are returned.
        Record metadataItem = itemStore.getMetadataItem((Long)item.getKey());
        if(metadataItem != null) {
            addDropboxPath(metadataItem, rels, localization);
        }
        return rels;
    }

    private void addDropboxPath(Record mmItem, List<QueryRow> queryRowList, MessageResolver localization) {
        // A failure while reading the path is logged and dropped, leaving the earlier rows in
        // place.
        try {
            int dropboxPathIndex = mmItem.getColumnIndex(DropboxMetadataTable.DROPBOX_PATH_COLUMN);
            String dropboxPath = mmItem.getStringField(dropboxPathIndex);
            if(dropboxPath != null) {
                queryRowList.add(new QueryRow(DropboxMetadataTable.DROPBOX_PATH_COLUMN,
                        localization.getString("open_item_info_dropbox_path"),
                        dropboxPath));
            }
        } catch(Exception e) {
            AppLogger.errorWithCause("DropboxMusicMetadataItemInfoFactory", "Failed to add dropbox path info", e);
        }
    }
}
