package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message telling that an item was added to the family source. Items that come with the
 * initial sync are local: they were there before and are not announced as new.
 */
public class FamilyItemAdded extends BusMessage {

    private final Long itemId;
    private final boolean local;

    public FamilyItemAdded(Long itemId, boolean local) {
        this.itemId = itemId;
        this.local = local;
    }

    public Long getItemId() {
        return itemId;
    }

    public boolean isLocal() {
        return local;
    }
}
