/*
 * Keeps a per-source table that links a metadata item id to its Dropbox path and link, and answers
 * lookups against it. The constructor creates or updates a table named after the source with a
 * _dropbox_metadata suffix. fillRecord copies an origin's path and link into a record,
 * getMetadataItem fetches one record by metadata item id, and findItemIdsByPath returns the ids
 * whose stored path contains a given text.
 */
package dropbox;

import app.media3.MediaItem2;
import app.mediametadata.MediaMetadataUtils;
import app.dialog.PlatformLocator;

import store.ItemStore;

import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.TableFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxMetadataTable implements ItemStore {
    public static final String METADATA_ITEM_ID_COLUMN = "metadata_item_id";
    public static final String DROPBOX_PATH_COLUMN = "dropbox_path";
    public static final String DROPBOX_LINK_COLUMN = "dropbox_link";
    private static final String[] columns = new String[] {
            "_id", METADATA_ITEM_ID_COLUMN, DROPBOX_PATH_COLUMN, DROPBOX_LINK_COLUMN
    };
    private static final int[] columnFlags = new int[] {
            1, 1, 0, 0
    };

    private AlterableTable table;

    public DropboxMetadataTable(String tableName) {
        table = (AlterableTable)PlatformLocator.createOrUpdateTable(
                tableName + "_dropbox_metadata", columns, columnFlags, 0, true);
    }

    public DropboxMetadataTable(BaseSource source) {
        this(source.getName());
    }

    @Override
    public AlterableTable getTable() { return table; }


    @Override
    public void fillRecord(
            Record metadataItem,
            MediaItem2.Origin origin,
            Long metadataItemId
    ) {
        // With a null origin the record is left unchanged, including its metadata item id.
        if (origin != null) {
            metadataItem.setField(metadataItem.getColumnIndex(DropboxMetadataTable.METADATA_ITEM_ID_COLUMN), metadataItemId);
            metadataItem.setField(metadataItem.getColumnIndex(DropboxMetadataTable.DROPBOX_LINK_COLUMN), origin.getLink());
            metadataItem.setField(metadataItem.getColumnIndex(DropboxMetadataTable.DROPBOX_PATH_COLUMN), origin.getPath());
        }
    }

    @Override
    public Record getMetadataItem(Long metadataItemId) {
        // Matches on the metadata_item_id column, not on _id.
        return MediaMetadataUtils.findRecord(METADATA_ITEM_ID_COLUMN, metadataItemId, getTable());
    }

    /**
     * Reports whether the table holds at least one row by running an unfiltered query and checking
     * for a first result; an IOException yields false.
     */
    public boolean hasEntries() {
        if(table == null) {
            return false;
        }

        Cursor2 cursor = null;
        boolean hasEntries = false;
        try {
            table.open();

            TableFilter filter = new TableFilter();
            cursor = table.queryFiltered(filter);
            hasEntries = cursor.hasMoreElements();
        } catch(IOException ignored) {
            // suppress
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // suppress
            }
        }
        return hasEntries;
    }

    public List<Long> findItemIdsByPath(final String path) {
        List<Long> results = new ArrayList<>();

        if(table == null) {
            return results;
        }

        // An empty table returns the empty list without running the path search.
        if(hasEntries()) {
            // Wraps the path for a substring match: a path of Music matches a stored
            // /Photos/Music/a.mp3. The text is not escaped here, so a % or _ in it acts as a
            // wildcard unless the caller puts a backslash, the escape character named in the
            // query, in front of it.
            final String queryPath = "%" + path + "%";
            Cursor2 cursor = null;
            try {
                table.open();
                cursor = table.searchRecords(new String[]{METADATA_ITEM_ID_COLUMN},
                        null,
                        DROPBOX_PATH_COLUMN + " LIKE ? ESCAPE '\\' ",
                        new String[]{queryPath},
                        null,
                        null,
                        null,
                        null,
                        null,
                        true);
                while (cursor.hasMoreElements()) {
                    Record obj = cursor.nextElement();
                    // Only the metadata item id column is selected, and each matching row adds its
                    // id; an IOException ends the search and keeps the ids collected so far.
                    results.add(obj.getLongField(obj.getColumnIndex(METADATA_ITEM_ID_COLUMN)));
                }
            } catch(IOException ignored) {
                // suppress
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                    // suppress
                }
            }
        }

        return results;
    }
}
