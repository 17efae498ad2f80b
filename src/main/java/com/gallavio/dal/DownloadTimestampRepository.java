package com.gallavio.dal;

import app.store.BaseStore;

import com.gallavio.util.Clock;

/**
 * Dismiss timestamp store for downloads, kept under its own store key.
 */
public class DownloadTimestampRepository extends DismissTimestampStore {

    protected DownloadTimestampRepository(BaseStore store, Clock clock) {
        super(store, "DOWNLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    /**
     * Uses the system clock. The protected constructor accepts any other
     * clock.
     */
    public static DownloadTimestampRepository create(BaseStore baseStore) {
        return new DownloadTimestampRepository(baseStore, Clock.system());
    }
}
