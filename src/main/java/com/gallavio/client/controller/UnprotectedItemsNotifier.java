/*
 * A deferred action that logs a line and then shows the cloud status notification through the
 * controller's notification controller. isReady queries the task queue for two item sources, using
 * modes 512 and 2048. It returns true when either source has a manual-backup repository whose
 * permission is granted.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.BaseSource;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.util.Logger;

public class UnprotectedItemsNotifier extends DeferredAction {

    private static String getNotificationMessage() {
        return "Showing unprotected items notification";
    }

    public UnprotectedItemsNotifier(Controller controller) {
        // The action only logs and then asks the notification controller to show the notification.
        this(controller, new RunnableAction(() -> {
            Logger.info("UnprotectedItemsNotifier", () -> getNotificationMessage());
            controller.getNotificationController().showCloudStatusNotification();
        }));

    }

    private BaseSource getSmallItemSet() {
        return getItemSet(512);
    }

    private BaseSource getLargeItemSet() {
        return getItemSet(2048);
    }

    private BaseSource getItemSet(int mode) {
        return controller.taskQueue.getSource(mode);
    }

    private boolean hasLargeUnprotectedItems() {
        return hasUnprotectedItems(getLargeItemSet());
    }

    private boolean hasSmallUnprotectedItems() {
        return hasUnprotectedItems(getSmallItemSet());
    }

    private boolean hasUnprotectedItems(BaseSource plugin) {
        final MediaStoreRepository repo = plugin.getManualBackup();
        // A source with no manual-backup repository counts as false, not as an error.
        return repo != null ? repo.isPermissionGranted() : false;
    }

    /**
     * Used by the public constructor to hand the built notification action to DeferredAction.
     */
    private UnprotectedItemsNotifier(Controller controller, RunnableAction action) {
        super(controller, action);
    }

    @Override
    public boolean isReady() {
        // Short-circuits, so the 2048-mode source is queried only when the 512-mode check returns
        // false.
        return hasSmallUnprotectedItems() || hasLargeUnprotectedItems();
    }
}
