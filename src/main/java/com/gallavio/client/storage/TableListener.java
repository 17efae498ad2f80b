package com.gallavio.client.storage;

import java.util.List;

/**
 * Interface defining the listener that will be used by the table to
 * notify other component for updates.
 *
 */
public interface TableListener {

    /**
     * Notification of the inserton of a  record.
     *
     * @param rec the inserted record
     */
    void onInserted(Record rec);

    /**
     * Notification of the update of a record.
     *
     * @param rec the updated record
     */
    void onUpdated(Record rec);

    /**
     * Notification of the insertion / deletion / update operation applied 
     * in bulk (tipically by  applyBatch)
     * 
     * @param entries the applied changes
     */
    void onBulkApplied(List<Table.TableChange> entries);

    /**
     * Indicates the deletion of the record with <code> key </code> requested
     * by the user
     * @param key the key corresponding to the record to remove;
     */
    void onRecordDeleted(Object key);

    /**
     * Indicates that all the items are been deleted by the user
     */
    void onCleared();
}
