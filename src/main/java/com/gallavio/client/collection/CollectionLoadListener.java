package com.gallavio.client.collection;

/**
 * Load failures arrive as a LoadCollectionResult status rather than as an exception.
 */
public interface CollectionLoadListener {

    /**
     * Called when the collection starts loading items.
     */
    void onLoadStarted();

    /**
     * Called when the collection completed loading items, either successfully or with errors.
     *
     * @param result the result data
     */
    void onLoadCompleted(LoadCollectionResult result);
}
