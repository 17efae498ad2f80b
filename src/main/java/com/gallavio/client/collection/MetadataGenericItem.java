package com.gallavio.client.collection;

/**
 * Adds nothing to the base; implementing GenericItem makes FileDetails list its size and date.
 */
public class MetadataGenericItem extends CollectionItemProperties implements GenericItem {

    public MetadataGenericItem(ob.c_2 object) {
        super(object);
    }

}
