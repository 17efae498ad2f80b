/*
 * Dismiss timestamp store for uploads under its own fixed key; create wires it to the system
 * clock, while the constructor accepts any Clock.
 */
package com.gallavio.dal;

import app.store.BaseStore;

import com.gallavio.util.Clock;

public class UploadDismissTimestampStore extends DismissTimestampStore {

    protected UploadDismissTimestampStore(BaseStore store, Clock clock) {
        super(store, "UPLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    public static UploadDismissTimestampStore create(BaseStore store) {
        return new UploadDismissTimestampStore(store, Clock.system());
    }
}
