/*
 * Handles sharing, importing and removing items for a family hub, and shows a message for each
 * outcome. shareItems checks whether any item is still local-only; if so, it finds the largest
 * such item's size, asks the bandwidth saver whether to use cellular, and then posts. Posting
 * applies the items to the hub at once when every item's upload is done. Otherwise it queues an
 * upload-and-notify action whose callback posts a permanent failure notification. importItems and
 * removeItems first pick out the items the current user does not own: import marks only those,
 * while removal proceeds only when none are found.
 */
package com.gallavio.client.controller;

import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.family.FamilyPlugin;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.List;
import java.util.Vector;

public class FamilyHubActionHandler {


    private final FamilyPlugin itemStore;
    private final Controller controller;
    private final MessageResolver strings;
    private final ScreenNavigator dialogs;
    private final LabelItemsOperations familyHub;
    private final ProfileHelper profileHelper;

    public FamilyHubActionHandler(final Controller controller) {
        // Convenience constructor that takes the item store, navigator, hub operations and profile
        // helper from the controller and the platform.
        this(controller.getTaskQueue().getFamilySource(), controller, controller.getConnectionProvider(), PlatformLocator.getAccount(), controller.getProfileHelper());
    }

    public FamilyHubActionHandler(FamilyPlugin itemStore, final Controller controller, final ScreenNavigator dialogs,
                                  final LabelItemsOperations familyHub, final ProfileHelper profileHelper) {
        this.itemStore = itemStore;
        this.controller = controller;
        // The message resolver is the controller's storage object, not a separate parameter.
        this.strings = controller.getStorage();
        this.dialogs = dialogs;
        this.familyHub = familyHub;
        this.profileHelper = profileHelper;
    }

    private boolean canShareAll(final List<Long> itemKeys, final SyncSource source) {
        return MediaMetadataUtils.allItemsUploadDone(itemKeys, source.getTable());
    }

    /**
     * Returns true at the first local-only item found, logging its key; an empty list returns
     * false.
     */
    private boolean needsUpload(final Vector<Long> itemKeys, final Table table) {
        for (Long key : itemKeys) {
            if (MediaMetadataUtils.isLocalOnly(MediaMetadataUtils.findItemByKey(key, table))) {
                Logger.debug("FamilyHubActionHandler", () -> uploadRequiredMessage(key));
                return true;
            }
        }
        return false;
    }

    protected BandwidthSaverController createBandwidthSaver() {
        return controller.getBandwidthSaver();
    }


    /**
     * Keeps, in input order, the keys whose metadata shows they are not owned by the current user
     * id.
     */
    private Vector<Long> filterUnsharedItems(Vector<Long> itemKeys) {
        Vector<Long> unshared = new Vector<>();
        String userId = profileHelper.getUserId();
        for (Long itemKey : itemKeys) {
            if (!itemStore.getMetadata().isOwnedBy(itemKey, userId)) {
                unshared.add(itemKey);
            }
        }
        return unshared;
    }

    /**
     * Shows the success message through the navigator's showError, choosing the text by item count
     * and by the source's label suffix, then applies the hub operation to all keys.
     */
    private void showPostedToast(final Vector<Long> itemKeys, final SyncSource source, final BaseScreen screen) {
        String message = strings.getQuantityStringWithSuffix("family_wall_posting_toast", source.getLabel(), itemKeys.size());
        dialogs.showError(screen, message);

        familyHub.applyToItems(itemKeys, source);
    }

    private static String uploadRequiredMessage(Long key) {
        return "At least item id " + key + " needs to be uploaded on server";
    }

    private void postItems(final Vector<Long> itemKeys, final SyncSource source, final boolean allowCellular, final BaseScreen screen) {
        Logger.traceWith("FamilyHubActionHandler", () -> postTag());

        // When some upload is not done, the post is queued and the cannot-share message is shown
        // at once, before the upload result is known.
        if (canShareAll(itemKeys, source)) {
            showPostedToast(itemKeys, source, screen);
        } else {
            queuePost(itemKeys, source, allowCellular, screen);
            String message = strings.getString("cannot_share_local_items");
            dialogs.showError(screen, message);
        }
    }

    private static String postTag() {
        return "postItemsToFamilyHub";
    }

    private void queuePost(final Vector<Long> itemKeys, final SyncSource source,
                              final boolean allowCellular, final BaseScreen screen) {
        // onResult builds the failure text from a count- and source-specific template, replacing
        // ${ERROR_DETAIL} with the upload-failed text when hasErrors is true and with the
        // upload-pending text otherwise.
        final UploadAndNotifyTrigger.UploadCallback callback = new UploadAndNotifyTrigger.UploadCallback() {
            @Override
            public void onResult(boolean hasErrors, boolean hasSkippedItems) {
                String message = StringUtil.replaceAllOccurrences(
                        getStrings(FamilyHubActionHandler.this).getQuantityStringWithSuffix(
                                "family_wall_posting_failed_notification_details",
                                source.getLabel(), itemKeys.size()),
                        "${ERROR_DETAIL}",
                        getStrings(FamilyHubActionHandler.this).getString(
                                hasErrors ? "family_wall_posting_failed_notification_detail_upload_failed"
                                        : "family_wall_posting_failed_notification_detail_upload_pending"));

                ErrorNotification.create(
                        getStrings(FamilyHubActionHandler.this).getString(
                                "notification_action_family_wall_posting"), message,
                        ErrorNotification.PersistenceType.PERMANENT).post();
            }

            @Override
            public void commit() {
                // On commit the introduction flow runs on the given screen with a no-op completion
                // callback.
                IntroduceYourselfUtil.create().runIntroduction(screen, 132, () -> doNothing());
            }

            private void doNothing() {
            }

        };

        // createActionTask and createBandwidthSaver are protected factories, so a subclass can
        // substitute its own trigger or saver.
        UploadAndNotifyTrigger actionTask = createActionTask();
        actionTask.uploadAndNotify(actionTask.createAction(source, itemKeys, callback), allowCellular);
    }

    protected UploadAndNotifyTrigger createActionTask() {
        return new UploadAndNotifyTrigger(controller);
    }

    public void importItems(Vector<Long> itemKeys, final BaseScreen screen) {
        Logger.traceWith("FamilyHubActionHandler", () -> importTag());
        Vector<Long> unshared = filterUnsharedItems(itemKeys);

        String message;

        // If every key belongs to the user, the "mine" message counts all given keys and nothing
        // is marked; otherwise the message counts only the unowned keys, which are then marked.
        if (unshared.isEmpty()) {
            message = strings.getQuantityString("family_wall_importing_mine_toast", itemKeys.size());
        } else {
            message = strings.getQuantityString("family_wall_importing_toast", unshared.size());
        }
        dialogs.showError(screen, message);

        if (!unshared.isEmpty()) {
            familyHub.markItems(unshared);
        }
    }

    private static String importTag() {
        return "importItemsToMyAccount";
    }

    public void shareItems(Vector<Long> itemKeys, final SyncSource source, final BaseScreen screen) {
        final Table table = source.getTable();
        if (needsUpload(itemKeys, table)) {
            final long threshold;

            // Example: local-only items of 3 MB and 8 MB plus an uploaded 20 MB item give a
            // threshold of 8 MB, because sizes of uploaded items are skipped.
            final int columnIndex = table.getColumnIndex("size");
            long maxSize = 0;
            for (Long key : itemKeys) {
                final Record item = MediaMetadataUtils.findItemByKey(key, table);
                if (MediaMetadataUtils.isLocalOnly(item)) {
                    long size = item.getLong(columnIndex);
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }
            threshold = maxSize;
            createBandwidthSaver().runTransferDefault(screen, new BandwidthSaverController.TransferCallback() {
                @Override
                public void setResult(boolean allowCellular) {
                    continueShare(FamilyHubActionHandler.this, itemKeys, source, allowCellular, screen);
                }

                @Override
                public boolean allowBytes(long bytesToTransfer) {
                    // The comparison is strict, so a transfer exactly equal to the largest
                    // local-only size is not allowed.
                    return threshold > bytesToTransfer;
                }
            }, false, true, false);
        } else {
            // With nothing local-only, posting proceeds with cellular disallowed and no bandwidth
            // prompt.
            postItems(itemKeys, source, false, screen);
        }
    }

    static void continueShare(final FamilyHubActionHandler family, final Vector<Long> itemKeys, final SyncSource source,
                              final boolean allowCellular, final BaseScreen screen) {
        family.postItems(itemKeys, source, allowCellular, screen);
    }

    static MessageResolver getStrings(final FamilyHubActionHandler family) {
        return family.strings;
    }


    public void removeItems(Vector<Long> itemKeys, final BaseScreen screen) {
        Logger.traceWith("FamilyHubActionHandler", () -> removeTag());
        Vector<Long> unshared = filterUnsharedItems(itemKeys);
        String message;
        // Removal is all-or-nothing: a single item owned by someone else blocks the whole batch
        // and shows a failure message that counts every key.
        if (unshared.isEmpty()) {
            message = strings.getQuantityString("family_wall_removing_toast", itemKeys.size());
        } else {
            String details = strings.getString("family_wall_removing_failed_items_from_another_member");

            message = strings.getQuantityString("family_wall_removing_failed_notification_details", itemKeys.size());
            message = StringUtil.replaceAllOccurrences(message, "${ERROR_DETAIL}", details);
        }
        dialogs.showError(screen, message);

        if (unshared.isEmpty()) {
            familyHub.removeItems(itemKeys);
        }
    }

    private static String removeTag() {
        return "removeFromFamilyHub";
    }

    /**
     * Refreshes family state through the FamilyHelper singleton rather than through any field of
     * this handler.
     */
    public void resetState() {
        FamilyHelper.getInstance().refreshFamily();
    }
}
