/*
 * Keeps one process-wide queue of pending downloads over the dao supplied by AppDatabase,
 * forwarding each queue operation to a single dao call. Change notifications come from Room's
 * invalidation of the PendingDownload table, throttled to at most one per 100 ms. observeState
 * turns each notification into a fresh count, the next entry and two flag counts, and drops
 * repeated states. The store is obtained only through getInstance, since the constructor is
 * private.
 */
package app.download;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.room.AppDatabase;

import transfer.TransferPendingInfo;
import transfer.TransferQueue;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.room.rxjava3.RxRoom;

/**
 * Singleton queue of pending downloads backed by {@link PendingDownloadDao}.
 */
public class PendingDownloadStore implements TransferQueue<PendingDownload> {

    /**
     * Every queue operation goes to this dao; the store holds no rows of its own.
     */
    private final PendingDownloadDao dao;
    private final Observable<Object> changes;
    /**
     * Guarded by the synchronized getInstance, created on the first call and then reused.
     */
    private static PendingDownloadStore instance;

    private PendingDownloadStore(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        dao = db.getDownloadDao();
        // Emits on each invalidation of the table. throttleLast keeps only the last emission of
        // each 100 ms window. Example: five writes within 40 ms produce a single emission at the
        // window's end.
        changes = RxRoom.createObservable(db, "PendingDownload")
                .throttleLast(100L, TimeUnit.MILLISECONDS);
    }

    @Override
    public Observable<Object> observeChanges() {
        return changes;
    }

    @Override
    public boolean isProcessing() {
        return dao.hasForcedDownloads();
    }

    @Override
    public PendingDownload peekLargeItem() {
        return dao.findActiveDownloads();
    }

    @Override
    public PendingDownload peekAny() {
        return dao.findPendingDownloads();
    }

    @Override
    public PendingDownload getNext() {
        return dao.findDownloads();
    }

    @Override
    public boolean hasPending() {
        return dao.hasDownloads();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public Observable<TransferPendingInfo<ItemInfo>> observeState() {
        // Each throttled change moves to the io scheduler, takes the current count once and builds
        // a state. distinctUntilChanged then drops any state equal to the previous one.
        return observeChanges()
                .observeOn(Schedulers.io())
                .flatMapMaybe(this::countFirst)
                .map(this::buildState)
                .distinctUntilChanged();
    }

    /**
     * The dao's counts run under other names: hasDownloads counts the device-full rows (blocked),
     * hasForcedDownloads the failed ones.
     */
    private TransferPendingInfo<ItemInfo> buildState(Integer count) {
        // Each state runs further queries: the next entry through getNext and two dao counts. The
        // last two arguments are always false.
        return new TransferPendingInfo<>(count, currentItem(), dao.hasDownloads(), dao.hasForcedDownloads(), false, false);
    }

    private ItemInfo currentItem() {
        PendingDownload next = getNext();
        // With no next entry, ItemInfo.EMPTY is used. Otherwise the refreshable id is resolved to
        // a source through the Controller's task queue.
        return next != null
                ? ItemInfo.of(next.getItemId(), Controller.getInstance().getTaskQueue().getSourceById(next.getRefreshableId()))
                : ItemInfo.EMPTY;
    }

    private Maybe<Integer> countFirst(Object change) throws Throwable {
        // firstElement turns the count stream into a Maybe of its current value, so each change
        // yields one count and leaves no lasting subscription.
        return getCount().firstElement();
    }

    @Override
    public Observable<Integer> getCount() {
        // distinctUntilChanged suppresses consecutive equal counts.
        return dao.observeCount().toObservable().distinctUntilChanged();
    }

    @Override
    public void markDone(PendingDownload entry) {
        dao.insert(entry);
    }

    @Override
    public void flush() {
        dao.pauseAll();
    }

    public void markAllForced() {
        dao.resumeAll();
    }

    @Override
    public void clearCompleted() {
    }

    @Override
    public void reset() {
        dao.clearAll();
    }

    public void insert(PendingDownload entry) {
        dao.remove(entry);
    }

    public void insertAll(Iterable<PendingDownload> entries) {
        dao.removeAll(entries);
    }

    @Override
    public void requeue(PendingDownload entry) {
        dao.update(entry);
    }

    public void deleteKey(PendingDownloadDao.DownloadItemRef key) {
        dao.updateItemRef(key);
    }

    public void deleteAll() {
        dao.deleteAllPending();
    }

    public void deleteDownloads(Iterable<PendingDownload> downloads) {
        dao.insertAll(downloads);
    }

    public boolean exists(long itemId, int refreshableId) {
        // exists and find run the same lookup; exists only tests whether the result is non-null.
        return dao.findByItemAndRefreshable(itemId, refreshableId) != null;
    }

    public PendingDownload find(long itemId, int refreshableId) {
        return dao.findByItemAndRefreshable(itemId, refreshableId);
    }

    public Observable<List<PendingDownloadDao.DownloadItemRef>> observeKeys() {
        return dao.observeItemRefs().toObservable().distinctUntilChanged();
    }

    public static synchronized PendingDownloadStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is handed to AppDatabase.
            instance = new PendingDownloadStore(context.getApplicationContext());
        }
        return instance;
    }
}
