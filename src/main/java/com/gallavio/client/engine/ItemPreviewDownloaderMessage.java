/*
 * Bus message holding an item id, its guid and a path, all fixed when the message is constructed.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

public class ItemPreviewDownloaderMessage extends BusMessage {

    private String guid;
    private String path;
    private Long itemId;

    public ItemPreviewDownloaderMessage(Long itemId, String guid, String path) {
        this.itemId = itemId;
        this.guid = guid;
        this.path = path;
    }
}
