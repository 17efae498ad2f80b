/*
 * Downloads the selected items of one sync source to the device. confirmAndDownload asks for
 * confirmation when ten or more keys are given. A background thread then keeps only the keys whose
 * local file is missing, tracks the largest size among them and goes through the bandwidth saver
 * check, which it skips when silent. The resulting SaveRequest is held in pendingRequest, and
 * either the save-to screen is opened or saveItemsNow runs at once. saveItemsNow queues paused
 * pending downloads and watches transfer END events to run the stored failure callback once every
 * queued item has ended.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.display.FileImporter;
import app.display.ScreenNavigator;
import app.display.BaseScreen;

import app.download.PendingDownload;
import app.download.PendingDownloadFactory;
import app.download.PendingDownloadStore;

import app.localization.MessageResolver;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SyncSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import java.util.Optional;

public class SaveItemsHandler  implements FileImporter {

    private static final String TAG_LOG = "SaveItemsHandler";
    private static final String TRACE_SAVE_ITEMS = "saveItems";

    // Dialog is not shown if the user selects less than this number of items
    private final int confirmThreshold = 10;

    /**
     * Bundles what saveItemsNow needs once the destination is known; null callbacks become empty
     * Optionals, so later code calls them through ifPresent.
     */
    private static class SaveRequest {

        public final Vector<Long> items;

        // Saving sync source
        public final SyncSource account;

        // callback
        public final Optional<Runnable> successCallback;

        // callback
        public final Optional<Runnable> failureCallback;

        public SaveRequest(Vector<Long> items, SyncSource account, Runnable successCallback, Runnable failureCallback) {
            this.items = items;
            this.account = account;
            this.successCallback = Optional.ofNullable(successCallback);
            this.failureCallback = Optional.ofNullable(failureCallback);
        }
    }

    /**
     * Runs the filtering and bandwidth step off the caller's thread. forced chooses between
     * opening the save-to screen and saving at once, and silent skips the bandwidth saver.
     */
    private class DownloadThread extends Thread {

        private final Vector<Long> items;
        private final boolean forced;
        private final BaseScreen screen;
        private final Runnable onSuccess;
        private final Runnable onFailure;
        private final boolean silent;
        private final boolean showScreen;

        public DownloadThread(Vector<Long> items, boolean forced, BaseScreen screen, Runnable onSuccess, Runnable onFailure, boolean silent, boolean showScreen) {
            this.items = items;
            this.forced = forced;
            this.screen = screen;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.silent = silent;
            this.showScreen = showScreen;
        }

        @Override
        public void run() {

            final Vector<Long> toDownload = new Vector<Long>();
            long maxSize = 0;
            for (Long itemKey : items) {
                Record item = MediaMetadataUtils.findItemByKey(itemKey, table);
                // Keys with no matching record are dropped without notice.
                if (item == null) {
                    continue;
                }

                final String itemPath = item.getString(table.getColumnIndex("item_path"));
                final boolean exists = controller.getMessageHelper().isExistingLocalFile(itemPath);
                // Only items with no existing local file at item_path are queued. maxSize ends as
                // the largest size among them; sizes 5, 12 and 8 give 12.
                if (!exists) {
                    toDownload.add(itemKey);
                    final long itemSize = getItemSize(item);
                    if (itemSize > maxSize) {
                        maxSize = itemSize;
                    }
                }
            }
            // Reached when every found item already exists locally or no key matched a record; the
            // user sees a message and no new request is stored.
            if (toDownload.isEmpty()) {
                Logger.info(TAG_LOG, () -> allDownloadedMessage());
                view.showError(screen, strings.getString("option_download_selected_with_no_could_item"));
                return;
            }

            // Copied to a final local so the anonymous callback can read it.
            final long limit = maxSize;
            BandwidthSaverController.TransferFlagsCallback cb = new BandwidthSaverController.TransferFlagsCallback() {

                @Override
                public void setResult(boolean forced) {
                    setFlags(forced, false);
                }

                @Override
                public void setFlags(boolean forced, boolean showScreen) {

                    // Stored on the handler rather than the thread, so a later importFile finds
                    // it; a newer request replaces one that is still pending.
                    pendingRequest = new SaveRequest(toDownload, account, onSuccess, onFailure);

                    // The thread's own forced field picks the path, while the callback's forced
                    // argument, which shadows it, is passed on as the download force flag.
                    if (!DownloadThread.this.forced) {
                        openSaveScreen(screen, forced);
                    } else {
                        saveItemsNow(null, DownloadThread.this.screen, forced, showScreen);
                    }
                }

                @Override
                public boolean allowBytes(long dataSize) {
                    // True only for sizes strictly below the largest missing item; with maxSize
                    // 12, a size of 12 gives false.
                    return limit > dataSize;
                }
            };

            // Silent mode calls setFlags directly with forced true, so runTransferDefault is never
            // invoked.
            if (silent) {
                // Skip the bandwidth saver check
                cb.setFlags(true, showScreen);
            } else {
                controller.getBandwidthSaver().runTransferDefault(screen, cb, true, false, false);
            }
        }
    }

    private final MessageResolver strings;
    private final ScreenNavigator view;
    private final Controller controller;
    // Hold the pending request
    private SaveRequest pendingRequest;
    private final SyncSource account;
    private final Table table;

    /**
     * The table is read from the account once. Strings and the navigator come from the controller.
     */
    public SaveItemsHandler(SyncSource account, Controller controller) {
        this.account = account;
        this.table = account.getTable();
        this.strings = controller.getStorage();
        this.view = controller.getConnectionProvider();
        this.controller = controller;
    }

    private long getItemSize(Record item) {
        int colIndex = item.columnIndexOf("size");
        return item.getLong(colIndex);
    }

    private void startDownloadThread(Vector<Long> items, boolean forced, BaseScreen screen, Runnable onSuccess, Runnable onFailure, boolean silent, boolean showScreen) {
        Thread dwThread = new DownloadThread(items, forced, screen, onSuccess, onFailure, silent, showScreen);
        dwThread.start();
    }

    private void runCancelCallbacks(List<Long> itemsToDownload) throws Throwable {
        // pendingRequest is read when the scan ends, so this is the failure callback of whichever
        // request is stored at that moment.
        pendingRequest.failureCallback.ifPresent(Runnable::run);
    }

    private void openSaveScreen(BaseScreen screen, boolean forced) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The save-to screen receives the account id and the bandwidth-saver force flag as
        // parameters.
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", account.getId());
        params.put("PARAM_BWS_FORCED", forced);
        view.startScreen(Controller.ScreenID.SAVE_TO_SCREEN_ID, screen, params);
    }

    /**
     * Removes the event's item id only for END events of the pending request's account; any other
     * event returns the list unchanged. The list is changed in place, so every scan step shares
     * the same ArrayList.
     */
    private List<Long> removeCompletedItem(List<Long> itemPendingToDownload, TransferEvent<ItemInfo> transferEvent) {
        final boolean isEnd = transferEvent.getType().equals(TransferEvent.Type.END);
        final boolean sameAccount = transferEvent.getItemInfo().refreshablePlugin.equals(pendingRequest.account);

        if (isEnd && sameAccount) {
            Long currentItemId = transferEvent.getItemInfo().itemId;
            itemPendingToDownload.remove(currentItemId);
        }
        return itemPendingToDownload;
    }

    private void showSavedToast(BaseScreen screen) {
        if (screen != null) {
            String toastMsg = strings.getString("save_to_device_toast");
            view.showError(screen, toastMsg);
        }
    }

    /**
     * saveToPath is null when called from the thread's forced path and a file path when called
     * from importFile. Without a stored request, only an error is logged.
     */
    private void saveItemsNow(String saveToPath, BaseScreen screen, boolean forceDownload, boolean showScreen) {

        if (pendingRequest == null) {
            Logger.errorWith(TAG_LOG, () -> noInfoMessage());
            return;
        }

        // Inform the user by a toast and call the success callback
        showSavedToast(screen);
        // Runs before anything is queued, so success here means the save was started, not
        // finished.
        pendingRequest.successCallback.ifPresent(Runnable::run);

        // This logic performs an scan of the pending items. Each time a TransferEvent is detected. Pending items is reduced or erased. If after that
        // the pending items is got empty, it meas, the download of every items is got end therefore we can run the cancel callback.
        ArrayList<Long> itemsPendingToDownload = new ArrayList<Long>(pendingRequest.items);

        // Queue the pending downloads
        List<PendingDownload> pendingDownloads = new ArrayList<PendingDownload>();
        for (Long itemKey : pendingRequest.items) {
            Record item = MediaMetadataUtils.findItemByKey(itemKey, account.getTable());
            if (item != null) {
                // Each download is created paused, with the account id, force flag, destination
                // path and showScreen.
                pendingDownloads.add(PendingDownloadFactory.createPaused(item, account.getId(), forceDownload, saveToPath, showScreen));
            } else {
                itemsPendingToDownload.remove(itemKey);
            }
        }
        PendingDownloadStore pds = controller.getEventBus();
        // Subscribed before the downloads are queued, so their END events come after the scan has
        // started. The subscription ends at the first empty list and stays open while any queued
        // item has not ended. With nothing left to queue, the seed is empty and it ends at once.
        // With no store, nothing is queued, but the callbacks and the toast have already run.
        if (pds != null) {
            // For keys 4 and 7, both queued, END for 4 leaves [7] and END for 7 leaves []. That
            // empty list is the first to pass the filter and triggers runCancelCallbacks once.
            DownloadMonitor.getInstance()
                .getEvents()
                .scan(itemsPendingToDownload, (List<Long> pendingItems, TransferEvent<ItemInfo> te) -> {
                    return removeCompletedItem(pendingItems, te);
                })
                .filter(List::isEmpty)
                .firstElement()
                .subscribe(itemsToDownload -> {
                    runCancelCallbacks(itemsToDownload);
                }, RxUtils.logError);
            pds.insertAll(pendingDownloads);
        }
    }

    // FileImporter implementation
    @Override
    public void importFile(File file, BaseScreen currentView, boolean forceDownload) {
        // A null file leaves the pending request unsaved and runs no callback.
        if (file != null) {
            saveItemsNow(file.getPath(), currentView, forceDownload, false);
        }
    }

    public void confirmAndDownload(Vector<Long> itemKeys, boolean forced, BaseScreen currentScreen, Runnable onSuccess, Runnable onFailure, boolean silent, boolean showScreen) {

        Logger.traceWith(TAG_LOG, () -> saveItemsTag());

        // If the user selects more than that items then
        // a dialog is shown.
        // The action is activated/canceled according to the
        // dialog outcome
        Runnable dwRunnable = () -> startDownloadThread(itemKeys, forced, currentScreen, onSuccess, onFailure, silent, showScreen);

        // With 10 or more keys, the dialog runs dwRunnable on OK. No cancel action is passed, so
        // cancelling neither starts the thread nor calls onFailure from this code. With 9 keys,
        // the thread starts directly.
        if (itemKeys.size() >= confirmThreshold) {

            view.showMultiChoiceDialog(
                currentScreen,
                strings.getQuantityStringWithSuffix("download_confirmation_message", account.getLabel(), itemKeys.size()),
                dwRunnable, strings.getString("dialog_ok"),
                null, strings.getString("dialog_cancel"), 0L);
        } else {
            dwRunnable.run();
        }
    }

    public void downloadItems(Vector<Long> items, boolean forced, BaseScreen screen, boolean silent) {
        // Proceed with the download
        confirmAndDownload(items, forced, screen, null, null, silent, false);
    }

    private static String saveItemsTag() {
        // The constant has no format specifiers, so it is returned as is.
        return String.format(TRACE_SAVE_ITEMS);
    }

    private static String noInfoMessage() {
        return "No information to trigger download";
    }

    private static String allDownloadedMessage() {
        return "All items have been already downloaded";
    }
}
