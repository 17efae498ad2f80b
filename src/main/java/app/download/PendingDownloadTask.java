/*
 * Downloads one media item into the gallery as a transfer step and reports how it ended as a
 * TransferResult. execute() first checks the item's record, then subscribes to the pause signal so
 * that an emission cancels the download. It runs the inherited download between start and end
 * notifications to DownloadMonitor. It then classifies the outcome by re-reading the record and
 * the inherited error code. Progress callbacks publish the current size together with
 * lastModified.
 */
package app.download;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferResult;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.RxUtils;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import transfer.TransferStep;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;

public class PendingDownloadTask extends ItemDownloadToGalleryTask implements TransferStep {

    private final Maybe<Boolean> pauseSignal;
    private final SyncSource source;
    /**
     * Stays -1 if loadLastModified finds no record. It is passed as the second argument of
     * DownloadProgress.
     */
    private long lastModified = -1L;
    /**
     * volatile so a write from the pause callback's thread is visible when execute() reads it.
     */
    private volatile boolean interrupted = false;

    public PendingDownloadTask(Long itemId, String uniqueKey, String localPath, String mediaType, String destinationPath, Table table, SyncSource source, Maybe<Boolean> pauseSignal) {
        super(uniqueKey, localPath, itemId, mediaType, destinationPath, table, source);
        this.source = source;
        this.pauseSignal = pauseSignal;
        loadLastModified(table);
    }

    private void startTracking() {
        DownloadMonitor.getInstance().publishStart(getItemId(), source);
        reportSuccess();
    }

    private void finishTracking(Disposable subscription) {
        DownloadMonitor.getInstance().publishEnd(getItemId(), source);
        reportFailure();
        subscription.dispose();
    }

    private void onInterrupted(boolean interrupted) {
        cancel();
        this.interrupted = true;
    }

    /** A download is needed while the item has no local copy or is still marked remotely dirty. */
    private boolean isDownloadRequired() {
        // A missing record yields false, so execute() returns NOT_REQUIRED. Example: a record with
        // a local path and dirty 0 needs no download; the same record with dirty 1 does.
        Record item = MediaMetadataUtils.findItemByKey(itemId, table);
        boolean required = false;
        if (item != null) {
            boolean hasLocalPath = MediaMetadataUtils.hasLocalPath(item);
            long dirty = item.getLongField(item.getColumnIndex("item_remote_dirty"), 0L);
            required = !hasLocalPath || dirty == 1L;
        }
        return required;
    }

    private void loadLastModified(Table table) {
        Record item = MediaMetadataUtils.findItemByKey(getItemId(), table);
        if (item != null) {
            lastModified = MediaMetadataUtils.getSize(item);
        }
    }

    @Override
    public void onProgress(long size) {
        DownloadMonitor.getInstance().publishProgress(getItemId(), source, new DownloadProgress(size, lastModified));
    }

    @Override
    public void onSizeUpdated(long size) {
        // A size of -1 is ignored, so an unknown size never replaces the known value.
        if (size != -1L) {
            lastModified = size;
        }
    }

    @Override
    public TransferResult execute() {
        if (!isDownloadRequired()) {
            return TransferResult.NOT_REQUIRED;
        }
        // Subscribing before download() lets an emission cancel the running transfer. The
        // subscription is disposed in finishTracking.
        final Disposable subscription = pauseSignal.subscribe(this::onInterrupted, RxUtils.logError);
        try {
            startTracking();
            super.download();
        } finally {
            // The finally block makes the end notification and the disposal run even when
            // download() throws.
            finishTracking(subscription);
        }
        // The order of checks matters: an interruption wins over a recheck that now finds the item
        // downloaded. errorCode 1008 maps to STORAGE_FULL, and any other remaining case to FAILED.
        if (interrupted) return TransferResult.INTERRUPTED;
        if (!isDownloadRequired()) return TransferResult.SUCCESS;
        if (errorCode == 1008) return TransferResult.STORAGE_FULL;
        return TransferResult.FAILED;
    }
}
