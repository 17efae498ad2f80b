/*
 * Decides whether a record is included or excluded, given a scale factor.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;

public interface ItemFilter {

    boolean isIncluded(Record item, ScaleFactor scaleFactor);

    boolean isExcluded(Record item, ScaleFactor scaleFactor);
}
