/*
 * DownloadTaskMessage subtype with no extra state of its own.
 */
package com.gallavio.client.engine;

public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {

    public DownloadToGalleryTaskMessage(int type, ItemTask item) {
        super(type, item);
    }
}
