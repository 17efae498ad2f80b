package com.gallavio.client.share.intent.impl;

/**
 * Thrown when items of a source can be shared only after a full download; carries the source's
 * name and the number of items for the message.
 */
public class FullDownloadRequiredException extends Exception {

    public final String sourceName;
    public final int itemsCount;

    public FullDownloadRequiredException(String sourceName, int itemsCount) {
        this.sourceName = sourceName;
        this.itemsCount = itemsCount;
    }
}
