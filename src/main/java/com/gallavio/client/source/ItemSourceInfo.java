package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import app.plugins.SyncSource;

/**
 * An item of a source that is sent to a cast device: its record, its source, and the remote
 * address, image and type that the device loads.
 */
public class ItemSourceInfo {
    private final Record node;
    private final SyncSource source;

    public ItemSourceInfo(Record node, SyncSource source, Controller controller) {
        this.node = node;
        this.source = source;
    }

    public Record getNode() {
        return node;
    }

    public SyncSource getSource() {
        return source;
    }

    /**
     * The address that the cast device plays: the item's remote url.
     */
    public String getThumbnailPath() {
        return node.getString(node.getColumnIndex("item_remote_url"));
    }

    /**
     * The image shown with the item: its remote preview.
     */
    public String getPath() {
        return node.getString(node.getColumnIndex("preview_remote_url"));
    }

    public String getMimeType() {
        return node.getString(node.getColumnIndex("mime"));
    }
}
