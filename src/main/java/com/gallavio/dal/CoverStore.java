/*
 * Reads and writes a Cover per label id, with a deprecated row-based reader.
 */
package com.gallavio.dal;

import com.gallavio.client.storage.Record;
import com.gallavio.label.model.Cover;

public interface CoverStore {

    Cover getCover(long labelId);

    void putCover(long labelId, Cover cover);

    @Deprecated
    Cover getCoverFromRow(Record record);
}
