/*
 * Stores two timestamps in a BaseStore, one for when the family snackbar was last read and one for
 * the last sync, and decides from them whether to show the snackbar. shouldShowSnackbar is true
 * only when the sync time is later than the read time. Each mark method writes
 * System.currentTimeMillis on the io scheduler when its Completable is subscribed.
 */
package com.gallavio.client.controller;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.store.BaseStore;

public class FamilySnackbarStore {
    private static final String STORE_READ_KEY = "FamilySnackbarNotificationControllerSTORE_READ_KEY";
    private static final String STORE_SYNC_KEY = "FamilySnackbarNotificationControllerSTORE_SYNC_KEY";
    private final BaseStore store;

    public FamilySnackbarStore() {
        // The default store is the controller's plugin.
        this(Controller.getInstance().getPlugin());
    }

    public FamilySnackbarStore(BaseStore store) {
        this.store = store;
    }

    private Maybe<Long> readTimestamp() {
        return store.getAsync(STORE_READ_KEY, Long.class);
    }

    private Maybe<Long> syncTimestamp() {
        return store.getAsync(STORE_SYNC_KEY, Long.class);
    }

    private void markRead() throws Throwable {
        store.put(STORE_READ_KEY, System.currentTimeMillis());
    }

    private void markSynced() throws Throwable {
        store.put(STORE_SYNC_KEY, System.currentTimeMillis());
    }

    public Single<Boolean> shouldShowSnackbar() {
        Single<Long> lastReadTimestamp = readTimestamp()
                .defaultIfEmpty(0L);
        Single<Long> lastSyncedTimestamp = syncTimestamp()
                .defaultIfEmpty(0L);
        // A missing timestamp counts as 0. Example: never synced gives 0 < 0, false; synced at
        // 1000 and never read gives true; read again at 2000 gives false.
        return Single.zip(lastReadTimestamp, lastSyncedTimestamp, (readTs, syncTs) -> readTs < syncTs);
    }

    public Completable markReadCompletable() {
        return Completable.fromAction(this::markRead).subscribeOn(Schedulers.io());
    }

    public Completable markSyncedCompletable() {
        return Completable.fromAction(this::markSynced).subscribeOn(Schedulers.io());
    }
}
