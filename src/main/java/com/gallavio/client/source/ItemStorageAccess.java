/*
 * Checks whether an item exists by id and opens a storage cursor for an item.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;

public interface ItemStorageAccess {

    boolean exists(String id);

    Cursor2 openStorage(String guid, String table, boolean isRemote, int itemId);
}
