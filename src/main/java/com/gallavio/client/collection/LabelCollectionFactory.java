/*
 * Creates LabelCollection instances that all share one MediaRemoteApi. Each new instance is given
 * a label GUID and a filter flag before it is returned.
 */
package com.gallavio.client.collection;

import app.network.MediaRemoteApi;

public class LabelCollectionFactory {
    
    private MediaRemoteApi storage;
    
    public LabelCollectionFactory(MediaRemoteApi storage) {
        this.storage = storage;
    }
    
    /**
     * A new collection is built on every call; any exception from setLabelGuid propagates to the
     * caller.
     */
    public ItemCollection create(String labelGuid, boolean filteredByLabelGuid) throws Exception {
        LabelCollection labelCollection = new LabelCollection(storage);
        labelCollection.setLabelGuid(labelGuid, filteredByLabelGuid);
        return labelCollection;
    }

}
