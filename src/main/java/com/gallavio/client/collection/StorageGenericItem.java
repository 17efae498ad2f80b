/*
 * Generic file item read from a storage record; it adds no members.
 */
package com.gallavio.client.collection;

import com.gallavio.client.storage.Record;

public class StorageGenericItem extends StorageItem implements GenericItem {

    public StorageGenericItem(Record record) {
        super(record);
    }

}
