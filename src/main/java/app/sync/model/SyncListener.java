package app.sync.model;

import com.gallavio.sync.SyncException;

/**
 * Gets the sync status and slow-sync flag after a source finishes syncing.
 */
public interface SyncListener {

    /**
     * Called after the source has been synced.
     *
     * @param source is the source that has been synced
     * @param status is the status of the sync
     * @param slowSync indicate if the sync was a slow sync
     */
    public void onSourceSynced(SyncSource source, int status, boolean slowSync) throws SyncException;
}
