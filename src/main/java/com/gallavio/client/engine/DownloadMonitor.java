/*
 * Process-wide singleton that tracks download state for items keyed by their label. The notify
 * methods take collection.ItemInfo, update the scheduled and started lists, call the item's weakly
 * held listener, and (except for progress) post DownloadsStatusChangedMessage on the Bus.
 * Separately, the publish methods push TransferEvents for controller.ItemInfo into a
 * BehaviorSubject, which getEvents, observeItem and getLatestEvent read. The lists follow a
 * scheduled, then started, then completed order. The two lists are plain ArrayLists, while the
 * listener map is a ConcurrentHashMap.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.ItemInfo;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.bus.BusMessage;

import app.bus.Bus;
import app.plugins.SyncSource;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadMonitor {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final DownloadMonitor instance = new DownloadMonitor();
    /**
     * An ArrayList allows duplicates: scheduling the same label twice adds it twice, and each
     * remove drops only one occurrence.
     */
    private final List<String> scheduledGuids = new ArrayList<String>();
    private final List<String> startedGuids = new ArrayList<String>();
    /**
     * A BehaviorSubject replays its latest event to every new subscriber. The field is
     * package-private, so code in this package can also emit into it.
     */
    final BehaviorSubject<TransferEvent<ItemInfo>> events = BehaviorSubject.create();
    /**
     * Listeners are held weakly, so a listener with no other reference can be collected. After
     * that, get() yields null and the entry stays until setListener is called with a null
     * listener.
     */
    private final ConcurrentHashMap<String, WeakReference<DownloadListener>> listeners = new ConcurrentHashMap<String, WeakReference<DownloadListener>>();

    public interface DownloadListener {

        public void downloadStarted();
        public void downloadProgress(DownloadProgress downloadProgress);
        public void downloadCompleted(File targetFile);
        public void downloadScheduled();

    }

    /**
     * Called after every state change except progress, so bus subscribers hear about scheduling,
     * starting and completion but not about each progress tick.
     */
    private void notifyStatusChanged() {
        Bus.post(new DownloadsStatusChangedMessage());
    }

    /**
     * Get the instance of the singleton
     */
    public static DownloadMonitor getInstance() {

        return instance;
    }

    public void notifyCompleted(com.gallavio.client.collection.ItemInfo item, File file) {
        if (item != null) {
            // The item's label is the key used for both lists and for the listener map.
            String guid = item.getLabel();

            // Completion clears the label from both lists, so isScheduled and isStarted both
            // return false afterwards.
            scheduledGuids.remove(guid);
            startedGuids.remove(guid);

            if (listeners.containsKey(guid)) {
                DownloadListener downloadListener = listeners.get(guid).get();
                if (downloadListener != null) {
                    downloadListener.downloadCompleted(file);
                }
            }

            // Posted after the per-item listener has run, and only for a non-null item.
            notifyStatusChanged();
        }
    }

    /**
     * Progress neither changes the lists nor posts a bus message; it only reaches the registered
     * listener.
     */
    public void notifyProgress(com.gallavio.client.collection.ItemInfo item, DownloadProgress downloadProgress) {
        if (item != null) {
            String guid = item.getLabel();
            if (listeners.containsKey(guid)) {
                DownloadListener downloadListener = listeners.get(guid).get();
                if (downloadListener != null) {
                    downloadListener.downloadProgress(downloadProgress);
                }
            }
        }
    }

    public void notifyScheduled(com.gallavio.client.collection.ItemInfo item) {
        if (item != null) {

            String guid = item.getLabel();
            scheduledGuids.add(guid);
            if (listeners.containsKey(guid)) {
                DownloadListener downloadListener = listeners.get(guid).get();
                if (downloadListener != null) {
                    downloadListener.downloadScheduled();
                }
            }

            notifyStatusChanged();
        }
    }

    public void notifyStarted(com.gallavio.client.collection.ItemInfo item) {
        if (item != null) {
            String guid = item.getLabel();
            // Moves the label from the scheduled list to the started list.
            scheduledGuids.remove(guid);
            startedGuids.add(guid);
            if (listeners.containsKey(guid)) {
                DownloadListener downloadListener = listeners.get(guid).get();
                if (downloadListener != null) {
                    downloadListener.downloadStarted();
                }
            }

            notifyStatusChanged();
        }

    }

    /**
     * The publish methods work on controller.ItemInfo, not the collection.ItemInfo used by the
     * notify methods, and they share none of the lists or listeners.
     */
    public void publishStart(Long id, SyncSource source) {
        events.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.START, ItemInfo.of(id, source), null));
    }

    /**
     * Only progress events carry a DownloadProgress; start and end events pass null.
     */
    public void publishProgress(Long id, SyncSource source, DownloadProgress downloadProgress) {
        events.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.PROGRESS, ItemInfo.of(id, source), downloadProgress));
    }

    public void publishEnd(Long id, SyncSource source) {
        events.onNext(new TransferEvent<ItemInfo>(TransferEvent.Type.END, ItemInfo.of(id, source), null));
    }

    /**
     * A null item is reported as not started rather than rejected.
     */
    public boolean isStarted(com.gallavio.client.collection.ItemInfo item) {
        if (item != null) {
            return startedGuids.contains(item.getLabel());
        }

        return false;
    }

    public boolean isScheduled(com.gallavio.client.collection.ItemInfo item) {
        if (item != null) {
            return scheduledGuids.contains(item.getLabel());
        }

        return false;
    }

    /**
     * Registers the listener for the given item, or removes the registered one if the listener is null.
     */
    public void setListener(com.gallavio.client.collection.ItemInfo item, DownloadListener listener) {
        if (listener != null) {
            listeners.put(item.getLabel(), new WeakReference<DownloadListener>(listener));
        } else {
            listeners.remove(item.getLabel());
        }
    }

    public Observable<TransferEvent<ItemInfo>> getEvents() {
        return events;
    }

    public Observable<TransferEvent<ItemInfo>> observeItem(ItemInfo item) {
        // Because the source is a BehaviorSubject, a new subscriber first receives the latest
        // event, and it passes only if that event belongs to this item.
        return getEvents().filter(it -> matchesItem(item, it));
    }

    /**
     * The event is raw-typed, so its item info is cast before equals is called; the throws clause
     * matches RxJava's Predicate.
     */
    private static boolean matchesItem(ItemInfo item, TransferEvent it) throws Throwable {
        return ((ItemInfo) it.getItemInfo()).equals(item);
    }

    /**
     * Returns null until the first event has been published.
     */
    public TransferEvent getLatestEvent() {
        return events.getValue();
    }

    /**
     * Carries no data; it only signals that some download state changed.
     */
    public static class DownloadsStatusChangedMessage extends BusMessage {
    }
}
