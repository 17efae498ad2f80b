/*
 * Contract for a syncable source: sending item batches, running or cancelling a sync, setting its
 * mode, deleting keys, and exposing its name, status, anchor, config and type.
 */
package app.sync.model;

import com.gallavio.sync.SyncException;

import java.util.List;
import java.util.Vector;

public interface SyncSource {
    void sendItems(Vector<SyncItem> items) throws SyncException;

    void sync() throws SyncException;

    void cancel();

    String getName();

    int getStatus();

    SyncAnchor getAnchor();

    SyncSourceConfig getConfig();

    void setSyncMode(int syncType) throws SyncException;
    
    void deleteKeys(List<String> keys);

    String getType();
}
