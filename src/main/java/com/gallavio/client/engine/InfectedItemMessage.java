/*
 * Bus message naming an infected item and its SyncSource; InfectedUploadStatusHandler posts it
 * after removing that item.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import app.sync.model.SyncSource;

public class InfectedItemMessage extends BusMessage {

    protected String name;
    protected SyncSource source;

    public InfectedItemMessage(String name, SyncSource source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the SyncSource even though the getter is called getFile.
     */
    public SyncSource getFile() {
        return source;
    }
}
