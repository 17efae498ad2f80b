/*
 * Asks the user to confirm trashing or deleting a list of item ids on a background thread, then
 * hands the whole list to ItemDeletionHandler. runDeletePrompt starts a DeletePromptThread. The
 * thread looks up each id in the SyncSource table and counts the items uploaded with a path
 * (trashable) and the local-only items (deletable). It picks the trash or delete wording from
 * those counts and shows a two-button dialog. Only the positive button leads to performDelete,
 * which starts deletion, runs the caller's callback and reports the counts as messages.
 */
package com.gallavio.client.controller;

import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

import java.util.Vector;

// Provides controller logic for the item deletion/trash dialogs, presenting appropriate confirmation dialogs and
// delegating to ItemDeletionHandler to do the actual deletion/trashing
public class DeleteDialogController {
    private final Vector<Long> itemIds;

    private final SyncSource storage;
    private final BaseScreen screen;
    private final Controller controller;

    private final ScreenNavigator screenNavigator;
    private final MessageResolver strings;
    private final DialogHelper dialogs;

    /**
     * Lists longer than this (101 ids or more) get a please-wait dialog while counting; a list of
     * exactly 100 does not.
     */
    private final int batchSize = 100;

    @Deprecated
    public DeleteDialogController(Vector<Long> itemIds, SyncSource storage, BaseScreen screen, Controller controller) {
        // Delegates with the dialog helper from PlatformLocator, so both constructors end in the
        // same state.
        this(itemIds, storage, screen, controller, PlatformLocator.getDialogs());
    }

    public DeleteDialogController(Vector<Long> itemIds, SyncSource storage, BaseScreen screen, Controller controller,
            DialogHelper dialogs) {
        this.itemIds = itemIds;
        this.storage = storage;
        this.screen = screen;
        this.controller = controller;
        this.screenNavigator = controller.getConnectionProvider();
        this.strings = controller.getStorage();
        this.dialogs = dialogs;
    }

    /**
     * Returns at once, because counting and the dialog happen on the new thread; promptFinished
     * runs only if the user confirms and deletion is started.
     */
    public void runDeletePrompt(Runnable promptFinished) {
        new DeletePromptThread(promptFinished).start();
    }

    private class DeletePromptThread extends Thread {

        private final Runnable onFinished;
        // Set when the user dismisses the please-wait dialog, so the prompt is abandoned
        private volatile boolean cancelled = false;

        private DeletePromptThread(Runnable onFinished) {
            this.onFinished = onFinished;
        }

        /**
         * Passed as the please-wait dialog's action, so dismissing that dialog sets the flag that
         * run checks after counting.
         */
        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Without a screen no dialog can be shown, so the prompt logs and ends without ever
            // calling onFinished.
            if (screen == null) {
                Logger.errorWith("DeleteDialogController", DeletePromptThread::getNullScreenMessage);
                return;
            }

            // Show a please-wait dialog while a large list of items is being checked
            int largeListTaskID = -1;
            if (itemIds.size() > batchSize) {
                largeListTaskID = screenNavigator.showSimpleDialog(screen, strings.getString("message_please_wait"),
                        this::cancel);
            }

            // Count the items to trash and the items to delete
            final int toTrashCount = countTrashable(itemIds);
            final int toDeleteCount = countDeletable(itemIds);

            // User decided to cancel, bail!
            if (cancelled) {
                // Checked only after both counts finish, so cancelling does not shorten the
                // lookups; a cancelled prompt shows no confirmation and never reaches
                // performDelete.
                return;
            }
            // Cancels the please wait dialog now that the processing phase is finished
            if (largeListTaskID >= 0) {
                screenNavigator.dismissProgressDialog(screen, largeListTaskID);
            }

            // Show the delete dialog instead of the trash dialog unless every item can be trashed
            boolean deleteOnly = toTrashCount < itemIds.size();
            // Ids missing from storage count as neither kind. With 5 ids of which 4 are uploaded
            // with a path, 4 < 5, so the delete wording replaces these trash strings.
            String title = strings.getString("open_item_trash_title");
            // The trash message is pluralised by the trash expiry in whole days, while the delete
            // message below is pluralised by the number of ids.
            String message = strings.getQuantityString("item_trash_expire_message",
                    (int) controller.getSystemInformation().getTrashExpireTimeInDays());
            String positiveOption = strings.getString("open_item_trash_confirm");
            String negativeOption =  strings.getString("open_item_trash_cancel");

            if (deleteOnly) {
                title = strings.getString("open_item_delete_title");
                message = strings.getQuantityString("open_item_delete_message",
                        itemIds.size());
                positiveOption = strings.getString("open_item_local_delete_confirm");
                negativeOption = strings.getString("cancel_button");
            }

            // The counts are captured when the dialog is built and are used for the success
            // messages after confirmation.
            Runnable selectPositive = () -> performDelete(toTrashCount, toDeleteCount);
            Runnable selectNegative = DeletePromptThread::logCancelled;

            dialogs.showTwoButtonDialog(screen, title, message, positiveOption, selectPositive, negativeOption,
                    selectNegative);
        }

        private static String getNullScreenMessage() {
            return "HandlePromptDeletionThread called with null screen! Nothing to do here.";
        }

        private void performDelete(int toTrashCount, int toDeleteCount) {
            Logger.debugWith("DeleteDialogController", DeletePromptThread::getConfirmedMessage);
            // When any item would be trashed, isScreenVisible is given the no-connection text. If
            // it returns false, nothing is deleted, onFinished is not run and no message appears.
            if (toTrashCount > 0 && !screenNavigator.isScreenVisible(screen, strings.getString("no_connection_toast"))) {
                return;
            }
            ItemDeletionHandler deletionHandler = new ItemDeletionHandler(storage, controller);
            // The full id list is passed, including ids that matched neither count.
            deletionHandler.deleteItemsAsync(itemIds);
            // Runs right after deleteItemsAsync returns, before the success messages are shown.
            if (onFinished != null) {
                onFinished.run();
            }
            // A mixed selection shows two messages, one for each nonzero count, both through
            // showError.
            if (toTrashCount > 0) {
                String message = strings.getQuantityString("open_item_trash_success", toTrashCount);
                screenNavigator.showError(screen, message);
            }
            if (toDeleteCount > 0) {
                String message = strings.getQuantityString("open_item_delete_success", toDeleteCount);
                screenNavigator.showError(screen, message);
            }
        }

        private static String getConfirmedMessage() {
            return "DELETE/TRASH confirmed";
        }

        private static void logCancelled() {
            Logger.debugWith("DeleteDialogController", DeletePromptThread::getCancelledMessage);
        }

        private static String getCancelledMessage() {
            return "DELETE/TRASH cancelled";
        }
    }

    // The deletion list includes only ids, so storage is consulted for each item
    private int countDeletable(Vector<Long> idsToDelete) {
        // Counts the ids whose record exists and is local-only; each id costs one lookup against
        // the table.
        int toDelete = 0;
        for (Long id : idsToDelete) {
            Record itemFound = MediaMetadataUtils.findItemByKey(id, storage.getTable());
            if (itemFound != null) {
                if (MediaMetadataUtils.isLocalOnly(itemFound)) {
                    toDelete++;
                }
            }
        }
        return toDelete;
    }

    // The deletion list includes only ids, so storage is consulted for each item
    private int countTrashable(Vector<Long> idsToDelete) {
        // Counts the ids whose record exists and is uploaded with a path; together with
        // countDeletable, the list is scanned twice.
        int toTrash = 0;
        for (Long id : idsToDelete) {
            Record itemFound = MediaMetadataUtils.findItemByKey(id, storage.getTable());
            if (itemFound != null) {
                if (MediaMetadataUtils.isUploadedWithPath(itemFound)) {
                    toTrash++;
                }
            }
        }
        return toTrash;
    }
}
