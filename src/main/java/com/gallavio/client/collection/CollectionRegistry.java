/*
 * Static registry mapping generated ids to collections. Registering clears every earlier entry, so
 * it holds at most one collection at a time.
 */
package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

public class CollectionRegistry {

    private static final Map<Long, ItemCollection> collections = new HashMap<Long, ItemCollection>();
    private static long nextId = 0;

    public static void clear() {
        collections.clear();
    }

    /**
     * Ids come from a counter that clear never resets, so an earlier id looks up to null.
     */
    public static long register(ItemCollection collection) {
        clear();
        long id = generateId();
        collections.put(id, collection);
        return id;
    }

    public static ItemCollection get(Long id) {
        return collections.get(id);
    }

    private static long generateId() {
        return nextId++;
    }
}
