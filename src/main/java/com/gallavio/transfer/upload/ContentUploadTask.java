/*
 * Uploads one sync item's content as a transfer step and reports the outcome as a TransferResult.
 * execute first reads the item's database record to decide whether an upload is needed and whether
 * quota allows it. It then registers the item with TransferManager, runs the inherited upload,
 * hands the record to the validation handler, and unregisters the item in a finally block. A
 * cancellation Maybe is subscribed only for the duration of that work; when it fires, it sets the
 * shared interrupted flag and cancels both the base task and the handler. Progress callbacks
 * forward bytes to TransferManager against a base set beforehand through setProgressBase.
 */
package com.gallavio.transfer.upload;

import analytics.AnalyticsManager;

import app.syvebex.SyveBexApi;
import app.dialog.PlatformLocator;
import app.media.MediaApi;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.storage.Record;
import com.gallavio.transfer.TransferResult;
import com.gallavio.upload.sapi.MediaUploader;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Storage;
import com.gallavio.util.RxUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import facedetection.FaceDetectionRequester;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;

import tracking.AnalyticsParams;

import transfer.TransferManager;
import transfer.TransferStep;

public class ContentUploadTask extends ItemUploadTask implements TransferStep {

    private final SyncSource item;
    /**
     * Subscribed only while execute runs; a success emission triggers onCancelled.
     */
    private final Maybe<Boolean> cancelSignal;
    private final CurationInfoProvider urlProvider;
    private final boolean manual;
    private final  ContentValidationHandler uploadHandler;
    /**
     * Written by onCancelled, possibly from the signal's thread, and read after the upload returns
     * to choose INTERRUPTED.
     */
    private boolean interrupted = false;
    /**
     * Passed as the second DownloadProgress argument on every progress report; it stays -1 until
     * setProgressBase is called.
     */
    private long sentBytes = -1;

    public ContentUploadTask(Long itemId, SyncSource item, boolean manual, Controller controller, Maybe<Boolean> cancelSignal,
                             CurationInfoProvider urlProvider, ContentValidationHandler uploadHandler, MediaUploader mediaUploader,
                             MediaApi mediaApi, SyveBexApi taggingApi, FaceDetectionRequester faceDetectionRequester,
                             Storage fileManager) {

        super(itemId, item.getTable(), mediaUploader, mediaApi, taggingApi, faceDetectionRequester, fileManager, controller);
        this.item = item;
        this.cancelSignal = cancelSignal;
        // The source is applied after the super constructor because that constructor only receives
        // the item's table.
        setSource(item.getSource());

        this.urlProvider = urlProvider;
        this.manual = manual;
        this.uploadHandler = uploadHandler;
    }

    public ContentUploadTask(Long itemId, int sourceId, boolean manual, Controller controller, Maybe<Boolean> cancelSignal,
                             CurationInfoProvider urlProvider, ContentValidationHandler uploadHandler, MediaUploader mediaUploader,
                             MediaApi mediaApi, SyveBexApi taggingApi, FaceDetectionRequester metadataApi,
                             Storage fileManager) {
        // The delegated constructor calls getTable on the looked-up source immediately, so the id
        // must resolve to a non-null SyncSource.
        this(itemId, controller.getTaskQueue().getSyncSource(sourceId), manual, controller, cancelSignal,
                urlProvider, uploadHandler, mediaUploader, mediaApi, taggingApi, metadataApi, fileManager);

    }

    //-- Analytics logging ----------------------------------------

    private ExtraValue itemTypeValue() {
        // source ids of the refreshable plugins
        switch (item.getId()) {
            // Source ids map to item types: 512 is music, 2048 is gallery and 256 is files. Any
            // other id throws, and logUploadEvent catches that exception.
            case 512:
                return ExtraValue.ITEM_MUSIC;
            case 2048:
                return ExtraValue.ITEM_GALLERY;
            case 256:
                return ExtraValue.ITEM_FILES;
            default:
                throw new IllegalArgumentException("Cannot infer item type for refreshable plugin: " + item.getLabel());
        }
    }

    private ExtraValue networkTypeValue() {
        if (PlatformLocator.getFeatures().isDebugEnabled()) {
            return ExtraValue.NETWORK_TYPE_MOBILE;
        }
        else {
            return ExtraValue.NETWORK_TYPE_WIFI;
        }
    }

    private ExtraValue uploadModeValue() {
        if (manual) {
            return ExtraValue.UPLOAD_MANUAL;
        }
        else {
            return ExtraValue.UPLOAD_AUTO;
        }
    }

    private void logUploadEvent() {
        // Every failure here, including an unrecognised source id, is recorded to Crashlytics
        // instead of failing the upload.
        try {
            AnalyticsParams params = new AnalyticsParams();
            params.put(ExtraKey.ITEM, itemTypeValue());
            params.put(ExtraKey.MODE, uploadModeValue());
            params.put(ExtraKey.NETWORK, networkTypeValue());

            AnalyticsManager.monitor.trackEvent(Event.UPLOAD, params);
        }
        catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    // ----------------------------------------------

    private void onCancelled(boolean flag) {
        // The flag is set before cancelling, so execute reports INTERRUPTED even if the base run
        // returns normally.
        interrupted = true;
        cancel();
        uploadHandler.cancel();
    }

    private boolean isPendingUpload() {
        return MediaMetadataUtils.isUploadStatusFourOrEight(getCurrentItemRecord());
    }

    private boolean needsSync() {
        Record item = getCurrentItemRecord();
        if (item != null) {

            // A missing status defaults to 2, which counts as not uploaded. The method returns
            // true when the status is anything other than 2, 4 or 8, or when dirty_content is 1.
            // For example, status 8 with dirty 0 gives false, and status 8 with dirty 1 gives
            // true.
            Long uploadStatus = item.getLongValue(item.getFieldIndex("upload_content_status"), 2L);
            boolean notUploaded = uploadStatus == 2L || uploadStatus == 4L || uploadStatus == 8L;

            Long dirtyFlag = item.getLongValue(item.getFieldIndex("dirty_content"), 0L);
            boolean dirty = dirtyFlag == 1L;

            return !notUploaded || dirty;
        }
        // With no record the result is false, so execute relies on isPendingUpload alone.
        return false;
    }

    private void saveCurationInfo(String url){
        CurationInfoProvider.CurationInfoUtil.saveCurationInfo(getItemId(), getTableName(), url);
    }

    private void subscribeUrl(){
        if (item.isEditable()) {
            // Curation info is only fetched for editable sources, and it is stored only when the
            // provider returns a URL.
            urlProvider.getCurationInfo(getCurrentItemRecord()).ifPresent(this::saveCurationInfo);
        }
    }

    private void dispatchUpload() {
        // The handler is skipped if the base run already marked the task finished.
        if(!isFinished()) {
            uploadHandler.handle(getCurrentItemRecord(), item);
        }
    }

    private void onFinished(Disposable subscription) {
        // The entry is removed and the task signalled done before the cancel subscription is
        // disposed; this runs even when the upload throws.
        TransferManager.Companion.getInstance().remove(ItemInfo.of(getItemId(), item));
        notifyTaskDone();
        subscription.dispose();
    }

    private void onStarted() {
        TransferManager.Companion.getInstance().enqueue(ItemInfo.of(getItemId(), item));
        sendStartMessage();
    }

    private boolean hasStorageSpace() {
        // The item size is recalculated from the current record before the quota check.
        return checkQuota(MediaMetadataUtils.refreshItemSize(getCurrentItemRecord(), table));
    }

    @Override
    public void onBegin() {
        // nothing to do
    }

    @Override
    public void setProgressBase(long base) {
        sentBytes = base;
    }

    @Override
    public void reportProgress(long current) {
        TransferManager.Companion.getInstance().updateProgress(ItemInfo.of(getItemId(), item), new DownloadProgress(current, sentBytes));
    }

    @Override
    public TransferResult execute() {
        // The task returns early only when both checks report nothing to send.
        if (!needsSync() && !isPendingUpload()) {
            return TransferResult.NOT_REQUIRED;
        }
        if (!hasStorageSpace()) {
            return TransferResult.STORAGE_FULL;
        }

        // The subscription is made before anything starts, so a cancel arriving during super.run
        // is seen.
        Disposable subscription = cancelSignal.subscribe(this::onCancelled, RxUtils.LOG_ERROR);
        try {
            onStarted();
            subscribeUrl();
            super.run();
            dispatchUpload();
        }
        finally {
            onFinished(subscription);
        }
        if (interrupted) {
            return TransferResult.INTERRUPTED;
        }
        // The record is re-read after the upload; a false result here counts as success and is the
        // only path that logs the analytics event.
        if (!needsSync()) { //recheck DB
            logUploadEvent();
            return TransferResult.SUCCESS;
        }
        // A failed or unfinished upload maps the base task's resultCode to a specific result;
        // unknown codes become FAILED.
        switch (resultCode) {
            case 1013:
                return TransferResult.TERMS_AND_CONDITION_NOT_ACCEPTED;
            case 1012:
                return TransferResult.MANDATORY_EMAIL_NOT_SET;
            case 1011:
                return TransferResult.EXCEEDS_MAX_SIZE;
            case 1002:
                return TransferResult.STORAGE_FULL;
            case 1016:
                return TransferResult.NOT_RECOVERABLE_ERROR;
            default:
                return TransferResult.FAILED;
        }
    }
}
