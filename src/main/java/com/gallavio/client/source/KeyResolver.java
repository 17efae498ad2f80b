/*
 * Maps a record to its own guid and to its parent's guid.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;

public interface KeyResolver {

    String getGuid(Record item);
    String getParentGuid(Record item);
}
