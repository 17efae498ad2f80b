/*
 * Remembers when something was last dismissed, as a timestamp under one key in a BaseStore, and
 * reports whether the seven-day window since then is still open; -1 stands for never or cleared.
 */
package com.gallavio.dal;

import app.store.BaseStore;

import com.gallavio.util.Clock;

import java.util.concurrent.TimeUnit;

public class DismissTimestampStore {

    private final static long dismissWindowMillis =  TimeUnit.DAYS.toMillis(7);
    private final BaseStore store;
    private final String key;
    private final Clock clock;

    protected DismissTimestampStore(BaseStore store, String key, Clock clock) {
        this.store = store;
        this.key = key;
        this.clock = clock;
    }

    public boolean wasRecentlyDismissed() {
        long dismissedTimestamp = store.getOrDefault(key, long.class, -1L);
        if (dismissedTimestamp == -1L) {
            return false;
        } else {
            // Example: a dismissal stored at 1,000 gives true until now reaches 1,000 +
            // 604,800,000.
            return clock.now() < dismissedTimestamp + dismissWindowMillis;
        }
    }

    public void clearDismissed() {
        store.put(key, -1L);
    }

    public void markDismissed() {
        store.put(key, clock.now());
    }
}
