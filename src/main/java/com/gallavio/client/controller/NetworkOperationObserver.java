/*
 * Turns activity for one task id into a single stream of START, UPDATE and END events. start()
 * creates the subject, registers this handler on the message bus for download and upload task
 * messages, and subscribes to progress from DownloadMonitor and TransferManager, delivered on the
 * Android main thread. Bus messages whose id matches taskId become START or END, and PROGRESS
 * transfer events become UPDATE events carrying their DownloadProgress. stop() unregisters from
 * the bus, completes the subject and disposes both subscriptions. getEvents, emitUpdate and stop
 * read the subject that start() creates, so start() must be called first.
 */
package com.gallavio.client.controller;

import app.bus.MessageBus;
import app.bus.MessageHandler;
import app.plugins.SyncSource;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import transfer.TransferManager;

public class NetworkOperationObserver implements MessageHandler {
    private final String tag = "NetworkOperationObserver";

    private long taskId;
    private final SyncSource sessionInfo;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created in start() and left null until then; a BehaviorSubject replays its latest event to
     * each new subscriber, so a late listener still sees the current state.
     */
    private BehaviorSubject<NetworkOperationEvent> events;

    public NetworkOperationObserver(long taskId, SyncSource sessionInfo) {
        this.taskId = taskId;
        this.sessionInfo = sessionInfo;
    }

    private void onDownloadMessage(DownloadTaskMessage msg) {
        // The bus delivers every task's messages to this handler, so messages for other task ids
        // are dropped here.
        if (!msg.getId().equals(taskId))
            return;

        handleTaskMessage(msg);
    }

    private void handleTaskMessage(ItemTaskMessage msg) {
        // types 0 and 1 open the operation, type 3 closes it
        if (msg.getType() == 0 || msg.getType() == 1) {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.START, null));
        } else if (msg.getType() == 3) {
            events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.END, null));
        }
    }

    private void onUploadMessage(UploadTaskMessage msg) {
        if (!msg.getId().equals(taskId))
            return;

        handleTaskMessage(msg);
    }

    /**
     * Only PROGRESS events pass the filter; every other transfer event type is dropped before
     * reaching the main thread.
     */
    private static boolean isDownloadProgress(TransferEvent ev) throws Throwable {
        return ev.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onDownloadProgress(TransferEvent ev) throws Throwable {
        DownloadProgress progress = ev.getProgress();
        emitUpdate(progress);
    }

    /**
     * An Rx error ends that subscription, so no more download progress arrives after this is
     * logged; the event stream itself is not completed.
     */
    private void onDownloadError(Throwable e) throws Throwable {
        Logger.errorWithCause(tag, "Something went wrong during download monitoring", e);
    }

    private static boolean isUploadProgress(TransferEvent ev) throws Throwable {
        return ev.getType() == TransferEvent.Type.PROGRESS;
    }

    private void onUploadProgress(TransferEvent ev) throws Throwable {
        DownloadProgress progress = ev.getProgress();
        emitUpdate(progress);
    }

    private void onUploadError(Throwable e) throws Throwable {
        Logger.errorWithCause(tag, "Something went wrong during upload monitoring", e);
    }

    /**
     * Handlers are removed before the subject completes, so no bus message reaches it after
     * completion.
     */
    public void stop() {
        MessageBus.getInstance().removeHandler(DownloadTaskMessage.class, this);
        MessageBus.getInstance().removeHandler(UploadTaskMessage.class, this);

        events.onComplete();

        // Once disposed, a CompositeDisposable disposes anything added to it later, so calling
        // start() again after stop() does not resume progress updates.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public Observable<NetworkOperationEvent> getEvents() {
        return events;
    }

    public void start() {
        events = BehaviorSubject.create();
        
        MessageBus.getInstance().addHandler(DownloadTaskMessage.class, this);
        MessageBus.getInstance().addHandler(UploadTaskMessage.class, this);

        // The same key is used to look up the item in both the download monitor and the transfer
        // manager.
        final ItemInfo session = ItemInfo.of(taskId, sessionInfo);
        disposables.add(DownloadMonitor.getInstance().observeItem(session)
                .filter(NetworkOperationObserver::isDownloadProgress)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadProgress, this::onDownloadError));

        disposables.add(TransferManager.Companion.getInstance().observeItem(session)
            .filter(NetworkOperationObserver::isUploadProgress)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUploadProgress, this::onUploadError));
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        // Bus messages of any other type are ignored.
        if (msg instanceof DownloadTaskMessage) {
            onDownloadMessage((DownloadTaskMessage) msg);
        }
        else if (msg instanceof UploadTaskMessage) {
            onUploadMessage((UploadTaskMessage)msg);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Also called from the progress subscriptions; each call emits one UPDATE with the given
     * progress.
     */
    public void emitUpdate(DownloadProgress data) {
        events.onNext(new NetworkOperationEvent(NetworkOperationEvent.Type.UPDATE, data));
    }

    /**
     * An immutable pair of event type and progress; data is null for START and END and set for
     * UPDATE.
     */
    public static class NetworkOperationEvent {
        Type type;
        DownloadProgress data;

        public NetworkOperationEvent(Type type, DownloadProgress data) {
            this.type = type;
            this.data = data;
        }

        public DownloadProgress getData() {
            return data;
        }

        public Type getType() {
            return type;
        }

        public enum Type {START, UPDATE, END}
    }
}
