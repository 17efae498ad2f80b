/*
 * Generic file item built on JSON properties; it adds nothing of its own.
 */
package com.gallavio.client.collection;

import json.JsonObject;

public class MetadataGenericItem extends CollectionItemProperties implements GenericItem {

    public MetadataGenericItem(JsonObject object) {
        super(object);
    }

}
