/*
 * IOException that carries the size of the item that did not fit and the ReservePolicy it was
 * checked against.
 */
package com.gallavio.sync.client;

import java.io.IOException;

import sync.source.ReservePolicy;

public class StorageLimitException extends IOException {
    private static final long serialVersionUID = 1L;

    private long itemSize;
    private ReservePolicy threshold;

    public StorageLimitException(long size, ReservePolicy threshold) {
        // No message is passed, so getMessage returns null.
        super();
        this.itemSize = size;
        this.threshold = threshold;
    }

    public long getItemSize() {
        return itemSize;
    }

    public ReservePolicy getThreshold() {
        return threshold;
    }

}
