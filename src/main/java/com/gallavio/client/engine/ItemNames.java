/*
 * Reads an item's "name" column, returning null instead of propagating an IllegalArgumentException
 * from the lookup.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Record;

public class ItemNames {

    public static String getItemName(Record item) {
        try {
            return item.getString(item.getColumnIndex("name"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
