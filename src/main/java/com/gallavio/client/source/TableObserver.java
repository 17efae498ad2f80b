/*
 * Receives a changed record with its table, or a signal that the table was reset.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

public interface TableObserver {
    void onTupleChanged(Record tuple, Table table);
    void onTableReset();
}
