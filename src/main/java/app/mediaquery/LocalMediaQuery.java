/*
 * Reads the records of every item carrying a label. The item guids come from the controller's
 * label storage, and the source's table is opened and searched with one bound placeholder per
 * guid. A single item's record is looked up by key in the table of the source passed in.
 */
package app.mediaquery;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import store.LocalMediaStore;

/**
 * Reads a story's items from the source's local table.
 */
public class LocalMediaQuery implements LocalMediaStore {

    private final SyncSource source;

    public LocalMediaQuery(SyncSource source) {
        this.source = source;
    }

    @Override
    public Cursor2 getCursor(Label label) {
        List<String> guids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(label.getId());
        String[] marks = new String[guids.size()];
        // One "?" per guid, so three guids give "guid IN (?,?,?)", with the guids themselves bound
        // as arguments.
        Arrays.fill(marks, "?");
        Table table = source.getTable();
        try {
            table.open();
            return table.searchRecords(null, null, "guid IN (" + String.join(",", marks) + ")",
                    guids.toArray(new String[0]), null, null, null, null, null, true);
        } catch (IOException e) {
            Logger.errorWithCause("LocalMediaQuery", () -> "Cannot read the items of the label", e);
            // A failed open or search is logged, and the caller gets null instead of a cursor.
            return null;
        }
    }

    @Override
    public Record getRecord(Long id, SyncSource origin) {
        return MediaMetadataUtils.findItemByKey(id, origin.getTable());
    }
}
