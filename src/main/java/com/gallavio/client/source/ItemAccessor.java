/*
 * Read access to an item's name, description, status and backing table.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Table;

public interface ItemAccessor {
    public String getName();
    public String getDescription();
    public Table getTable();
    public String getStatus();
}
