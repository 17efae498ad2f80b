/*
 * Receives per-item query results; columnNames lists the expected columns.
 */
package com.gallavio.client.controller;

public interface ItemUpdateCallback {
    String[] columnNames = {
            "name",
            "favorite"
    };

    void onQueryResult(Long itemKey, String[] recordColumns, int index);
}
