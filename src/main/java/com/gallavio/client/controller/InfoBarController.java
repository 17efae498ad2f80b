/*
 * Tracks transfer progress for one open record and forwards its state and progress to an attached
 * InfoBarView. updateState drops any earlier subscriptions and resolves the record's state with a
 * freshly built OpenItemStateResolver. If the state is UPLOADING it subscribes to TransferManager,
 * and if it is SAVING it subscribes to DownloadMonitor. Only PROGRESS events pass, and they are
 * delivered on the Android main thread to onProgress. Every call into the view goes through the
 * lock, so setListener can swap or clear the view at any time, and calls made while no view is set
 * are dropped.
 */
package com.gallavio.client.controller;

import android.content.Context;

import settings.AutoSyncNetworkSetting;
import app.download.DownloadTransferControl;
import app.mediametadata.MediaMetadataUtils;
import app.network2.NetworkStatusObserver;
import app.plugins.SyncSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Logger;

import transfer.ForcedUploadStore;
import transfer.TransferControlStore;
import transfer.TransferManager;

public class InfoBarController {

    /**
     * Guards only the listener field. It is a separate monitor from the one on this that the
     * synchronized onProgress takes, so the lock order is always this first, then lock.
     */
    private final Object lock = new Object();
    /**
     * May be null, so every forwarding method checks it while holding the lock.
     */
    private InfoBarView listener;
    /**
     * Holds at most the one progress subscription set up by the latest updateState, because that
     * method calls clear() before adding. clear() keeps the container usable, while dispose() ends
     * it for good.
     */
    private io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private Controller controller;
    private SyncSource source;

    public InfoBarController(SyncSource source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    private void observeDownload(Record item) {
        // The record ID must be a Long, or this cast throws ClassCastException.
        ItemInfo itemInfo = ItemInfo.of((Long) item.getId(), source);
        // In RxJava an error ends the subscription, so after logDownloadError runs, no further
        // progress for this item reaches the view until updateState is called again.
        disposables.add(DownloadMonitor.getInstance()
                .observeItem(itemInfo)
                .filter(InfoBarController::isProgressEvent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadProgress, InfoBarController::logDownloadError)
        );
    }

    private static boolean isProgressEvent(TransferEvent event) throws Throwable {
        return event.getType() == TransferEvent.Type.PROGRESS;
    }

    private static void logDownloadError(Throwable t) throws Throwable {
        Logger.error("InfoBarController", "Something went wrong during download monitoring", t);
    }

    private void observeUpload(Record item) {
        ItemInfo itemInfo = ItemInfo.of((Long) item.getId(), source);
        // Works like observeDownload but reads from the TransferManager singleton, so only upload
        // events for this item feed the same onProgress path.
        disposables.add(TransferManager.Companion.getInstance()
                .observeItem(itemInfo)
                .filter(InfoBarController::isUploadProgressEvent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUploadProgress, InfoBarController::logUploadError)
        );
    }

    private static boolean isUploadProgressEvent(TransferEvent event) throws Throwable {
        return event.getType() == TransferEvent.Type.PROGRESS;
    }

    private static void logUploadError(Throwable t) throws Throwable {
        Logger.error("InfoBarController", "Something went wrong during upload monitoring", t);
    }

    private void notifyProgress(DownloadProgress progress) {
        synchronized (lock) {
            if (null != listener) {
                listener.setOpenItemProgress(progress);
            }
        }
    }


    public void setProgressBarVisible(boolean visible) {
        synchronized (lock) {
            if (null != listener) {
                listener.setOpenItemProgressBarVisible(visible);
            }
        }
    }

    public void updateState(Record item, Context context) {
        // Clearing first stops the previous item's progress from reaching the view before the new
        // state is set.
        disposables.clear();
        OpenItemScreen.OpenItemState openItemState = createOpenItemScreen(context).resolveState(item);
        // Any state other than UPLOADING or SAVING subscribes to nothing but is still passed to
        // setState.
        if (OpenItemScreen.OpenItemState.UPLOADING.equals(openItemState)) {
            observeUpload(item);
        } else if (OpenItemScreen.OpenItemState.SAVING.equals(openItemState)) {
            observeDownload(item);
        }
        setState(openItemState);
    }

    /**
     * A new resolver, and a fresh lookup of every singleton it needs, is made on each updateState
     * call.
     */
    private OpenItemStateResolver createOpenItemScreen(Context context) {
        BatteryLevelControllerI batteryLevelController = createBatteryController(context);
        return new OpenItemStateResolver(controller, source,
                controller.getUploadService(),
                controller.getEventBus(),
                NetworkStatusObserver.getInstance(), AutoSyncNetworkSetting.getInstance(),
                TransferControlStore.Companion.getInstance(controller.getPlugin()),
                DownloadTransferControl.getInstance(),
                ForcedUploadStore.getInstance(controller.getPlugin(), batteryLevelController),
                ForcedDownloadStore.getInstance(), batteryLevelController
        );
    }

    private BatteryLevelControllerI createBatteryController(Context context) {
        return BatteryLevelController.getInstance(context.getApplicationContext(),
                controller.customization.getBatteryLevelThreshold());
    }

    private void onUploadProgress(TransferEvent event) throws Throwable {
        onProgress(event.getProgress());
    }

    private void onDownloadProgress(TransferEvent event) throws Throwable {
        onProgress(event.getProgress());
    }

    /**
     * The debug string is concatenated only when Logger.isLoggable passes. The forwarding itself
     * takes the lock inside notifyProgress while this method's monitor is already held.
     */
    public synchronized void onProgress(DownloadProgress event) {
        if (Logger.isLoggable(2)) {
            Logger.debug("InfoBarController", "Progress notified: " + event);
        }
        notifyProgress(event);
    }

    /**
     * After dispose, CompositeDisposable disposes anything added later at once, so a later
     * updateState still sets the state but gets no progress.
     */
    public void dispose() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public void showRemoteState() {
        setState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    /**
     * Acts only for a null item or one whose origin matches "omh"; any other item leaves the view
     * unchanged. For those items the progress bar is always hidden, and the state is reset to
     * DEFAULT_STATE only when needsUpdating is true.
     */
    public void update(boolean needsUpdating, Record item) {
        if (item == null || MediaMetadataUtils.isOriginEqual("omh", item)) {
            if (needsUpdating) {
                setState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
            }
            setProgressBarVisible(false);
        }
    }

    public void showDefaultState() {
        setState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }


    public void resetState() {
        setState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void setListener(InfoBarView view) {
        synchronized (lock) {
            this.listener = view;
        }
    }

    public void setState(OpenItemScreen.OpenItemState state) {
        synchronized (lock) {
            if (null != listener) {
                listener.setOpenItemState(state);
            }
        }
    }

    public interface InfoBarView {

        void setOpenItemState(OpenItemScreen.OpenItemState state);

        void setOpenItemProgress(DownloadProgress progressEvent);

        void setOpenItemProgressBarVisible(boolean visible);
    }
}
