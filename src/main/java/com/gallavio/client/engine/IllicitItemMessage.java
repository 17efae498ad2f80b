/*
 * Bus message naming an illicit item and its SyncSource; only the name has a public getter, and
 * the protected source is visible to the package and to subclasses.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import app.sync.model.SyncSource;

public class IllicitItemMessage extends BusMessage {

    protected String name;
    protected SyncSource source;

    public IllicitItemMessage(String name, SyncSource source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }
}
