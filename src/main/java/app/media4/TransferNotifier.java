/*
 * Tracks batches of media transfers and shows one summary message for a batch once every transfer
 * in it has reached an end state. register adds a batch map whose keys combine a media persistent
 * ID with a target device, and whose values move from "pending" to "completed", "failed" or
 * "canceled"; the map also carries a "transferType" entry. The singleton subscribes to
 * "transfer.state.change" when it is built, and each notification updates every batch that holds
 * the transfer's key. A finished batch is removed and reported by toast, or for upload and send
 * failures by a retry dialog whose retry choice resets the failed entries and re-adds the batch.
 */
package app.media4;

import android.content.res.Resources;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.resources.StringIds;

public class TransferNotifier implements app.media4.NotificationHandler {

    private static TransferNotifier instance;

    /**
     * Open batches, each a map from transfer key to state string plus metadata entries; a batch
     * leaves this list once none of its entries is "pending".
     */
    private List<HashMap<String, String>> pendingTransfers = new ArrayList<HashMap<String, String>>();
    /**
     * completedTitle, completedCount and failedTitle hold values from the most recent completed or
     * failed transfer of any batch, not of a particular one.
     */
    private String completedTitle;
    private int completedCount;
    private String failedTitle;

    private TransferNotifier() {

        // Subscription happens in the constructor, so only the instance that getInstance creates
        // receives state changes, until clearInstance unsubscribes it.
        NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
    }

    private static String buildKey(MediaEntity mediaEntity, String target) {

        // Example: persistent ID 42 and target "dev1" give the key "42_dev1"; the same media sent
        // to another target gets a separate key.
        return mediaEntity.getGlobalPersistentID() + "_" + target;
    }

    /**
     * Builds the same key that register and the state handler use, so it matches the keys passed
     * to TransferManager lookups.
     */
    public static String transferKey(Transfer transfer) {


        return buildKey(transfer.getMediaItem(),
                transfer.getTargetDeviceId());
    }

    /**
     * Returns a new list; the batch map is not changed.
     */
    private List<Transfer> getFailedTransfers(HashMap<String, String> transfers) {

        List<Transfer> failedTransfers = new ArrayList<Transfer>();
        for (String transferKey : transfers.keySet()) {
            // Keys marked failed whose transfer is no longer known to TransferManager are skipped,
            // so the list may be shorter than the failure count.
            if ( "failed".equals(transfers.get(transferKey))) {
                Transfer tx = TransferManager.getInstance().getTransferByKey(transferKey);
                if (tx != null) {
                    failedTransfers.add(tx);
                }
            }
        }
        return failedTransfers;
    }

    public static void shutdown() {

        // Does nothing when no instance exists; errors while unsubscribing are ignored.
        if (instance != null) {
            try {
                TransferNotifier.getInstance().clearInstance();
            } catch (Exception ignored) {
            }

        }
    }

    
    private HashMap<String, String> buildTransferMap(Set<MediaEntity> mediaEntities, String target) {
        HashMap<String, String> transferMap = new HashMap<String, String>();

        for (MediaEntity me : mediaEntities) {
            // Every entity starts as pending; entities that produce the same key collapse into one
            // entry.
            transferMap.put(buildKey(me, target), "pending");
        }

        Device device = DeviceManager.getInstance().getDeviceByKey(target);
        // Only local and app-sandbox targets mark the batch as a download; for any other target
        // the entry exists with a null value.
        if (device instanceof LocalDevice || device instanceof AppSandboxDevice) {
            transferMap.put("transferType", "download");
        } else {
            transferMap.put("transferType", null);
        }

        return transferMap;
    }

    private void onTransferStateChanged(Transfer transfer) {


        // The key is rebuilt from the transfer so it matches the keys that register stored.
        String key = buildKey(transfer.getMediaItem(), transfer.getTargetDeviceId());
        String msg = null;
        String finalState = null;
        final int s = transfer.getState();
        // States 4, 6 and 5 are recorded as completed, failed and canceled; any other state
        // returns below without changing any batch.
        if (s == 4) {
            MediaItem mediaItem = transfer.getMediaItem();
            completedTitle = mediaItem.getAugmentedTitle();
            // Stores the item's media type; it becomes mediaType only when the finishing batch has
            // exactly one success and no failure.
            completedCount = mediaItem.getMediaType();
            finalState = "completed";
        } else if (transfer.getState() == 6) {
            failedTitle = transfer.getMediaItem().getAugmentedTitle();
            finalState = "failed";
        } else if (transfer.getState() == 5) {


            finalState = "canceled";
        }

        if (finalState == null) {
            return;
        }

        // Matching batches are collected first and checked afterwards, since a batch may be
        // removed from pendingTransfers during the checks.
        List<HashMap<String, String>> finishedBatches = new ArrayList<HashMap<String, String>>();

        // Every batch holding the key is updated, and each match is checked for completion.
        for (HashMap<String, String> transfers : pendingTransfers) {

            // A present key is overwritten with the final state even if it already held one, and
            // every batch containing it is updated.
            if (transfers.get(key) != null) {
                transfers.put(key, finalState);
                finishedBatches.add(transfers);
            }
        }

        for (HashMap<String, String> finishedTransfers : finishedBatches) {
            msg = null;
            // The batch size minus 1, or minus 3 when a collectionName key exists; for example,
            // three transfers plus transferType give 4 - 1 = 3.
            final int totalCount = finishedTransfers.size() - (finishedTransfers.containsKey("collectionName") ? 3 : 1);
            int numberStillProcessing = 0;

            for (String transferKey : finishedTransfers.keySet()) {
                // Only entries whose value is "pending" hold the batch open; metadata values such
                // as "download" or null do not.
                if ( "pending".equals(finishedTransfers.get(transferKey))) {
                    ++numberStillProcessing;
                }
            }

            if (numberStillProcessing == 0) {
                // The batch is removed from pendingTransfers while looping over the separate
                // finishedBatches list, so the outer loop is unaffected.
                pendingTransfers.remove(finishedTransfers);
                int numberOfFailures = 0;
                int numberOfSuccess = 0;
                int numberOfCanceled = 0;

                // Counts states over all entries; canceled transfers count toward neither
                // successes nor failures.
                for (String transferKey : finishedTransfers.keySet()) {
                    String transferState = finishedTransfers.get(transferKey);
                    if ( "failed".equals(transferState)) {
                        ++numberOfFailures;
                    }

                    if ( "completed".equals(transferState)) {
                        ++numberOfSuccess;
                    }

                    if ( "canceled".equals(transferState)) {
                        ++numberOfCanceled;
                    }
                }


                final Resources res = ApplicationState.getInstance().getResources();
                String itemName = null;
                int mediaType = 0;
                // Exactly one success with no failures uses the last completed title and media
                // type.
                if (numberOfSuccess == 1 && numberOfFailures == 0) {
                    itemName = completedTitle;
                    mediaType = completedCount;
                }

                // A download batch with one success, no failure and a nonzero low byte in the
                // media type, for example 0x0101, is removed without any message.
                if (finishedTransfers.get("transferType") == "download" && (mediaType & 0xff) != 0) {
                    continue;
                }

                // Collection downloads report the collection name only when nothing failed or was
                // canceled; otherwise they report a success text, and with no success no text is
                // set.
                if (finishedTransfers.get("transferType") == "collectionDownload") {
                    if (numberOfFailures == 0 && numberOfCanceled == 0) {
                        String collectionName = finishedTransfers.get("collectionName");
                        msg = String.format(res.getString(StringIds.collection_download_completed), collectionName);
                    } else if (numberOfSuccess > 0) {
                        if (numberOfSuccess == 1) {
                            if ((mediaType & 0xff00) != 0) {
                                res.getString(StringIds.download_completed_secondary_type);
                            } else {
                                res.getString(StringIds.download_completed_primary_type);
                            }

                            // A single success uses a fixed text without the item name.
                            msg = res.getString(StringIds.download_completed_single);
                        } else {
                            msg = String.format(res.getString(StringIds.download_completed_count), numberOfSuccess);
                        }
                    }

                    // Collection messages are shown only when toasts are not suspended, and
                    // processing then moves on to the next batch.
                    if (!ToastNotifier.getInstance().isSuspended()) {
                        ToastNotifier.getInstance().showMessage(msg);
                    }
                    continue;
                }

                // Failures take precedence: a batch with any failure reports only the failure,
                // even if other transfers in it succeeded.
                if (numberOfFailures > 0) {
                    String title;
                    String targetName;
                    if (finishedTransfers.get("transferType") == "download") {

                        // With a single failure, the text names the most recently failed transfer
                        // of any batch.
                        title = failedTitle;
                        if (numberOfFailures == 1) {
                            // Example: two failures use the count string with 2 instead of a
                            // title.
                            msg = String.format(res.getString(StringIds.download_failed_single), title);
                        } else {
                            msg = String.format(res.getString(StringIds.download_failed_count), numberOfFailures);
                        }

                        // A hint line is appended below the message when FailureHintPolicy allows
                        // it for the current application context.
                        if (FailureHintPolicy.shouldAppendHint(ApplicationState.getInstance().getApplicationContext())) {
                            msg = msg + "\n" + String.format(res.getString(StringIds.failure_hint_format), res.getString(StringIds.download_failure_hint));
                        }

                        // Whether or not the toast is suppressed, the failed transfers are
                        // unregistered from TransferManager.
                        if (ToastNotifier.getInstance().isSuspended()) {
                            // When suspended, the toast notifier is told that a message was
                            // suppressed instead of showing it.
                            ToastNotifier.getInstance().onMessageSuppressed();
                            for (Transfer t : this.getFailedTransfers(finishedTransfers)) {
                                TransferManager.getInstance().unregister(t);
                            }
                        } else {
                            List<Transfer> failedTransfers = this.getFailedTransfers(finishedTransfers);
                            ToastNotifier.getInstance().showMessage(msg);
                            for (Transfer t : failedTransfers) {
                                TransferManager.getInstance().unregister(t);
                            }
                        }
                    } else if (finishedTransfers.get("transferType") == "upload") {
                        // The target name comes from the transfer that triggered this event, which
                        // is the one that completed the batch.
                        targetName = transfer.getTargetName();
                        title = failedTitle;
                        if (numberOfFailures == 1) {
                            msg = String.format(res.getString(StringIds.upload_failed_single), title, targetName);
                        } else {
                            msg = String.format(res.getString(StringIds.upload_failed_count), numberOfFailures, targetName);
                        }

                        if (FailureHintPolicy.shouldAppendHint(ApplicationState.getInstance().getApplicationContext())) {
                            msg = msg + "\n" + String.format(res.getString(StringIds.failure_hint_format), res.getString(StringIds.upload_failure_hint));
                        }

                        if (ToastNotifier.getInstance().isSuspended()) {
                            ToastNotifier.getInstance().onMessageSuppressed();
                            for (Transfer t : this.getFailedTransfers(finishedTransfers)) {
                                TransferManager.getInstance().unregister(t);
                            }
                        } else {
                            // Captured for the dialog callback, which runs after this method has
                            // returned.
                            final HashMap<String, String> failedBatch = finishedTransfers;
                            final List<Transfer> failedTransfers = this.getFailedTransfers(finishedTransfers);
                            if (!failedTransfers.isEmpty()) {
                                // Dialog with a retry and a dismiss button; the handler receives
                                // the chosen result code.
                                OptionDialogController.showWithButtonResources(StringIds.upload_failed_title, msg, StringIds.retry_button, StringIds.dismiss_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController vc, int selectionResultCode) {
                                        // Result code 1 retries: each failed transfer is retried
                                        // and then unregistered, the failed entries go back to
                                        // pending, and the batch rejoins pendingTransfers so that
                                        // later state changes report it again.
                                        if (selectionResultCode == 1) {
                                            for (Transfer t : failedTransfers) {
                                                t.retry();
                                                TransferManager.getInstance().unregister(t);
                                            }

                                            TransferNotifier.this.resetFailedToPending(failedBatch);
                                            pendingTransfers.add(failedBatch);
                                        } else if (selectionResultCode == 0) {
                                            for (Transfer t : failedTransfers) {
                                                TransferManager.getInstance().unregister(t);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // No failed transfer was found to retry, so only a dismiss button
                                // is offered.
                                OptionDialogController.showWithTitleResource(StringIds.upload_failed_title, msg, StringIds.dismiss_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController vc, int selectionResultCode) {
                                        // Here result code 1 unregisters the listed transfers; no
                                        // retry is offered.
                                        if (selectionResultCode == 1) {
                                            for (Transfer t : failedTransfers) {
                                                TransferManager.getInstance().unregister(t);
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    } else if (finishedTransfers.get("transferType") == "sendTo") {
                        title = failedTitle;
                        if (numberOfFailures == 1) {
                            msg = String.format(res.getString(StringIds.send_failed_single), title);
                        } else {
                            msg = String.format(res.getString(StringIds.send_failed_count), numberOfFailures);
                        }

                        if (FailureHintPolicy.shouldAppendHint(ApplicationState.getInstance().getApplicationContext())) {
                            msg = msg + "\n" + String.format(res.getString(StringIds.failure_hint_format), res.getString(StringIds.send_failure_hint));
                        }

                        if (ToastNotifier.getInstance().isSuspended()) {
                            ToastNotifier.getInstance().onMessageSuppressed();
                            for (Transfer t : this.getFailedTransfers(finishedTransfers)) {
                                TransferManager.getInstance().unregister(t);
                            }
                        } else {
                            // Send failures follow the same retry and dismiss handling as upload
                            // failures, using the send strings.
                            final HashMap<String, String> failedBatch = finishedTransfers;
                            final List<Transfer> failedTransfers = this.getFailedTransfers(finishedTransfers);
                            if (!failedTransfers.isEmpty()) {
                                OptionDialogController.showWithButtonResources(StringIds.send_failed_title, msg, StringIds.retry_button, StringIds.dismiss_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController vc, int selectionResultCode) {
                                        if (selectionResultCode == 1) {
                                            for (Transfer t : failedTransfers) {
                                                t.retry();
                                                TransferManager.getInstance().unregister(t);
                                            }

                                            TransferNotifier.this.resetFailedToPending(failedBatch);
                                            pendingTransfers.add(failedBatch);
                                        } else if (selectionResultCode == 0) {
                                            for (Transfer t : failedTransfers) {
                                                TransferManager.getInstance().unregister(t);
                                            }
                                        }
                                    }
                                });
                            } else {
                                OptionDialogController.showWithTitleResource(StringIds.send_failed_title, msg, StringIds.dismiss_button, new ViewController.PresentationCompletionHandler() {
                                    @Override
                                    public void viewControllerDidFinishPresentation(ViewController vc, int selectionResultCode) {
                                        if (selectionResultCode == 1) {
                                            for (Transfer t : failedTransfers) {
                                                TransferManager.getInstance().unregister(t);
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    }
                } else if (numberOfSuccess > 0) {
                    // A single success names the item only for sendTo, using the most recent
                    // completed title; a single download success sets no text.
                    if (numberOfSuccess == 1) {
                        if (finishedTransfers.get("transferType") != "download") {
                            if (finishedTransfers.get("transferType") == "upload") {
                                msg = res.getString(StringIds.upload_completed_single);
                            } else if (finishedTransfers.get("transferType") == "sendTo") {
                                msg = String.format(res.getString(StringIds.send_completed_single), itemName);
                            }
                        }
                    } else if (finishedTransfers.get("transferType") == "download") {
                        // Multiple successes report a count, chosen by transfer type.
                        msg = String.format(res.getString(StringIds.download_completed_count), numberOfSuccess);
                    } else if (finishedTransfers.get("transferType") == "upload") {
                        msg = String.format(res.getString(StringIds.upload_completed_count), numberOfSuccess);
                    } else if (finishedTransfers.get("transferType") == "sendTo") {
                        msg = String.format(res.getString(StringIds.send_completed_count), numberOfSuccess);
                    }

                    // When the toast notifier is suspended, success messages are simply dropped,
                    // whereas failures report the suppression.
                    if (!ToastNotifier.getInstance().isSuspended()) {
                        ToastNotifier.getInstance().showMessage(msg);
                    }
                }

            }
        }
    }

    /**
     * Only failed entries become pending; completed and canceled ones keep their state, so a
     * retried batch finishes once the retried transfers end.
     */
    private void resetFailedToPending(HashMap<String, String> transfers) {
        for (String transferKey : transfers.keySet()) {
            if ( "failed".equals(transfers.get(transferKey))) {
                transfers.put(transferKey, "pending");
            }
        }

    }

    /**
     * Lazily creates the instance, which subscribes itself on construction.
     */
    public static TransferNotifier getInstance() {

        if (instance == null) {

            instance = new TransferNotifier();
        }

        return instance;
    }

    /**
     * Each call adds a new batch, even for entities already tracked, so one state change can
     * finish several batches.
     */
    public void register(Set<MediaEntity> mediaEntities, String target) {

        HashMap<String, String> transferMap = buildTransferMap(mediaEntities, target);
        pendingTransfers.add(transferMap);
    }

    /**
     * Declared to throw IOException; shutdown swallows any exception from it.
     */
    public void clearInstance() throws IOException {

        // This instance stops handling events. The next getInstance builds and subscribes a new
        // instance.
        instance = null;
        if (NotificationCenter.getInstance() != null) {
            NotificationCenter.getInstance().removeObserver(this, "transfer.state.change");
        }
    }

    @Override
    public void handleNotification(String name, Object sender, Object info) {

        // Other notification names are ignored; the info object must be the Transfer whose state
        // changed.
        if (name.equals("transfer.state.change")) {
            onTransferStateChanged((Transfer) info);
        }
    }
}
