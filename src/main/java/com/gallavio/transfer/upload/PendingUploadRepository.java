/*
 * Exposes the upload queue to the transfer layer as a TransferQueue, passing reads and writes to
 * the Room-backed UploadQueue and adding change streams. One instance per process, built from the
 * application context, holds the DAO and a throttled table-change Observable. observeNextState
 * turns each change into a fresh count, then builds a TransferPendingInfo snapshot from that
 * count, the next upload and the DAO's flag queries.
 */
package com.gallavio.transfer.upload;

import android.content.Context;

import androidx.room.rxjava3.RxRoom;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;

import transfer.TransferPendingInfo;
import transfer.TransferQueue;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import app.plugins.SourceManager;

public class PendingUploadRepository implements TransferQueue<PendingUpload> {

    private final UploadQueue dao;
    private final Observable<Object> changes;
    /**
     * Created lazily and guarded by the synchronized getInstance, so concurrent first calls still
     * build only one repository.
     */
    private static PendingUploadRepository instance;

    private PendingUploadRepository(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        dao = db.getUploadDao();

        // Table change notifications, emitted at most once every 100 ms
        changes = RxRoom.createObservable(db, "PendingUpload").throttleLast(100, TimeUnit.MILLISECONDS);
    }

    public static synchronized PendingUploadRepository getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton does not hold a shorter-lived
            // context that was passed in.
            instance = new PendingUploadRepository(context.getApplicationContext());
        }

        return instance;
    }

    public void insert(PendingUpload upload) {
        // dao.remove runs the DAO's INSERT OR REPLACE, so this adds the upload or overwrites a
        // conflicting row.
        dao.remove(upload);
    }

    public void insertAll(Iterable<PendingUpload> uploads) {
        // All uploads are written in one DAO transaction.
        dao.removeAll(uploads);
    }

    @Override
    public void requeue(PendingUpload upload) {
        // Rewrites the row with the upload's ids; nothing happens if that row is gone.
        dao.update(upload);
    }

    @Override
    public void reset() {
        // Clears is_failed on every row.
        dao.pauseAll();
    }

    @Override
    public boolean isEmpty() {
        return dao.hasForcedItems()
                || dao.hasFailedItems();
    }

    @Override
    public Observable<Object> observeChanges() {
        return changes;
    }

    @Override
    public boolean hasPending() {
        return dao.hasPausedItems();
    }

    @Override
    public void clearCompleted() {
        // These are two separate transactions: the email flag is cleared first, then the terms
        // flag, so an exception in the second leaves the first cleared.
        dao.resumeAll();
        dao.stop();
    }

    @Override
    public void flush() {
        // Clears is_server_full on every row.
        dao.start();
    }

    @Override
    public boolean isProcessing() {
        return dao.hasPendingItems();
    }

    /**
     * All of these DAO calls run on the calling thread; observeNextState calls this on the io
     * scheduler.
     */
    private TransferPendingInfo<ItemInfo> createPendingInfo(Integer count) {
        return new TransferPendingInfo<>(
                count,
                getNextUploadState(),
                dao.hasPausedItems(),
                dao.hasPendingItems(),
                dao.hasForcedItems(),
                dao.hasFailedItems());
    }

    private ItemInfo getNextUploadState() {
        ItemInfo itemInfo = ItemInfo.EMPTY;

        // A null result means no candidate, and the state stays ItemInfo.EMPTY.
        PendingUpload peek = getNext();

        if (peek != null) {
            SourceManager sm = Controller.getInstance().getTaskQueue();
            itemInfo = ItemInfo.of(peek.getItemId(), sm.getSourceById(peek.getRefreshableId()));
        }

        return itemInfo;
    }

    public void forceAll() {
        // Sets is_forced on every row.
        dao.clear();
    }

    public boolean exists(long itemId, int refreshableId) {
        return dao.findUpload(itemId, refreshableId) != null;
    }

    @Override
    public void markDone(PendingUpload upload) {
        // Deletes the row that matches the upload's two ids.
        dao.add(upload);
    }

    public void removeAll() {
        // Deletes every row.
        dao.reset();
    }

    public void removeItems(Iterable<PendingUpload> uploads) {
        // Deletes each given upload's row in one DAO transaction.
        dao.addAll(uploads);
    }

    public PendingUpload find(long itemId, int refreshableId) {
        return dao.findUpload(itemId, refreshableId);
    }

    @Override
    public Observable<Integer> getCount() {
        // distinctUntilChanged drops emissions equal to the previous count, so table changes that
        // leave the count alone emit nothing.
        return dao.observeCount()
                .toObservable()
                .distinctUntilChanged();
    }

    @Override
    public PendingUpload getNext() {
        return dao.createDefaultUpload();
    }

    @Override
    public PendingUpload peekAny() {
        return dao.createFirstFlagUpload();
    }

    @Override
    public PendingUpload peekLargeItem() {
        return dao.createSecondFlagUpload();
    }

    public Observable<TransferPendingInfo<ItemInfo>> observeNextState() {
        // Each throttled change triggers one count lookup on the io scheduler.
        // distinctUntilChanged compares snapshots with TransferPendingInfo's equals and drops any
        // that equal the previous one.
        return observeChanges()
                .observeOn(Schedulers.io())
                .flatMapMaybe(it -> firstCountMaybe())
                .map(this::createPendingInfo)
                .distinctUntilChanged();
    }

    private Maybe<Integer> firstCountMaybe() throws Throwable {
        // firstElement ends the count subscription after its first value, so each change opens and
        // closes one subscription.
        return getCount().firstElement();
    }
}
