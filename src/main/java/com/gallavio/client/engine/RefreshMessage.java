/*
 * Bus message carrying a size fixed at construction and an optional SyncSource. refreshed is
 * always false, since nothing in the class assigns it, and setFlag returns this so it can be
 * chained after the constructor.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import app.plugins.SyncSource;

public class RefreshMessage extends BusMessage {

    private final int size;

    private boolean refreshed = false;

    private SyncSource file;

    private boolean flag;

    public int getSize() {
        return size;
    }

    public SyncSource getFile() {
        return file;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public RefreshMessage setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public RefreshMessage(int size) {
        this.size = size;
    }

    public RefreshMessage(SyncSource file, int size) {
        this.size = size;
        this.file = file;
    }

}
