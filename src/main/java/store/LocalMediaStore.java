package store;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;

import app.plugins.SyncSource;

/**
 * The local records of the items that a story is made of.
 */
public interface LocalMediaStore {

    /**
     * The label's items in the local table; null when they can't be read.
     */
    Cursor2 getCursor(Label label);

    Record getRecord(Long id, SyncSource origin);
}
