/*
 * Saves chosen items of a collection to local files on a background thread, reporting each item's
 * progress to a download monitor. The caller passes collection indices. The thread first marks as
 * scheduled every item that is not already scheduled or started, and then downloads those items
 * one at a time. Each download installs a per-item progress listener on the shared downloader
 * while holding its lock, and reports completion with the local file or null. A toast is shown
 * when saving starts, and one entry point goes through the bandwidth saver first.
 */
package com.gallavio.client.collection;

import app.display.BaseScreen;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.sapisync.source.util.Downloader;
import com.gallavio.util.DownloadProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveToDeviceController {

    private final Downloader syncSourceUtil;
    private final DownloadMonitor downloadMonitor;
    private final BandwidthSaverController bandwidthSaver;

    /**
     * Default wiring: a new downloader plus the app-wide monitor and bandwidth saver.
     */
    public SaveToDeviceController() {
        this(new Downloader(),
                DownloadMonitor.getInstance(),
                Controller.getInstance().getBandwidthSaver());
    }

    public SaveToDeviceController(Downloader syncSourceUtil,
            DownloadMonitor downloadMonitor,
            BandwidthSaverController bandwidthSaver) {

        this.syncSourceUtil = syncSourceUtil;
        this.downloadMonitor = downloadMonitor;
        this.bandwidthSaver = bandwidthSaver;
    }

    /**
     * Returns at once. Each call starts its own thread, so two calls can run side by side.
     */
    private void startSaving(List<Integer> indices, ItemCollection collection) {
        showSaveToast();
        new SaveToDeviceThread(indices, collection, syncSourceUtil, downloadMonitor).start();
    }

    private static class SaveToDeviceThread extends Thread {

        final List<Integer> itemIds;
        final ItemCollection collection;
        final Downloader syncSource;
        final DownloadMonitor monitor;

        public SaveToDeviceThread(List<Integer> itemIds, ItemCollection collection, Downloader syncSource,
                DownloadMonitor monitor) {
            this.itemIds = itemIds;
            this.collection = collection;
            this.syncSource = syncSource;
            this.monitor = monitor;
        }

        @Override
        public void run() {
            // Items already scheduled or started are skipped in this first pass. Every other item
            // is marked scheduled before any download begins.
            final List<Integer> newDownloads = new ArrayList<Integer>();
            for (Integer index : itemIds) {
                final ItemInfo item = collection.getItemData(index);
                if (!monitor.isScheduled(item) && !monitor.isStarted(item)){
                    monitor.notifyScheduled(item);
                    newDownloads.add(index);
                }
            }
            // A single item downloader wraps the shared low-level downloader for the whole batch.
            final MetadataItemDownloader downloader = new MetadataItemDownloader(syncSource);

            for (Integer item : newDownloads) {
                final ItemInfo itemData = collection.getItemData(item);
                // A fresh listener is installed on the shared downloader before each item. This
                // works because downloads on the shared downloader are serialized across threads.
                final DownloadProgressListener dpl = new DownloadProgressListener(monitor, itemData);

                synchronized (syncSource) {
                syncSource.setListener(dpl);

                File localFile = null;
                // The finally block reports completion with a null file even when getItem or the
                // download throws. The exception still ends run, and the remaining items are not
                // downloaded.
                try {
                    final CollectionItem current = collection.getItem(item);
                    // getItem may return null; no file is fetched then, and completion is still
                    // reported.
                    if (current != null) {
                        localFile = downloader.download(current);
                    }
                } finally {
                    monitor.notifyCompleted(itemData, localFile);
                }
                }
            }
        }
    }

    /**
     * Per-item bridge that turns downloader callbacks into monitor notifications.
     */
    private static class DownloadProgressListener implements Downloader.DownloadListener {

        /**
         * Holds the total passed to onStarted. Each progress report pairs the downloaded count
         * with it, for example DownloadProgress(500, 2000).
         */
        long bytesTransferred;
        final DownloadMonitor monitor;
        final ItemInfo item;

        public DownloadProgressListener(DownloadMonitor monitor, ItemInfo item) {
            this.monitor = monitor;
            this.item = item;
        }

        /**
         * Size updates are ignored; only onStarted sets the total.
         */
        @Override
        public void onSizeUpdated(long totalSize) {
        }

        @Override
        public void onProgress(long downloaded) {
            DownloadProgress progress = new DownloadProgress(downloaded, bytesTransferred);
            monitor.notifyProgress(item, progress);
        }

        @Override
        public void onStarted(long total) {
            bytesTransferred = total;
            monitor.notifyStarted(item);
        }
    }

    private void showSaveToast() {
        ErrorNotifier.showErrorKey("save_to_device_toast");
    }

    /**
     * Saving waits until the bandwidth saver answers through setResult.
     */
    public void saveWithBandwidthCheck(final List<Integer> itemIds, final ItemCollection collection,
            BaseScreen screen) {
        bandwidthSaver.runTransferDefault(screen, new BandwidthSaverController.TransferCallback() {
            @Override
            public void setResult(boolean allow) {
                startSaving(itemIds, collection);
            }

            @Override
            public boolean allowBytes(long byteCount) {
                return true;
            }
        }, true, false, false);
    }

    /**
     * Skips the bandwidth saver and starts saving at once.
     */
    public void saveToDevice(List<Integer> indices, ItemCollection collection) {
        startSaving(indices, collection);
    }
}
