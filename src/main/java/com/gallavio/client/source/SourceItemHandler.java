/*
 * Callbacks for handling a source item, building its playback view and reacting to changes in the
 * item.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.Record;
import com.gallavio.media.model.Item;

public interface SourceItemHandler {
    void handleItem(Record record, Item item);

    PlaybackInfo createView(Record itemRecord, Record viewRecord, PayloadItem pi);

    void handleItemChange(Record record, Record viewRecord, PayloadItem item);
}
