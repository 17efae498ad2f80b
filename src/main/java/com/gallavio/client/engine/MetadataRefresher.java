package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.Record;

/**
 * This is represents an interface used by the download tasks objects to refresh the metadata of an item.
 * Furthermore it abstracts the creation of the item view.
 */
public interface MetadataRefresher {

    /**
     * Refresh the metadata of the given item. It is up to the implementation of this interface to decide if the metadata
     * need refreshing or can be returned as it is.
     *
     * @param item to be refreshed
     * @param mustRefresh whether the refresh is forced
     */
    Record refreshMetadata(Record item, boolean mustRefresh);

    /**
     * Given an item table record it returns the appropriate table view record
     */
    PlaybackInfo createView(Record item);
    Record prepareItem(Record item);
}
