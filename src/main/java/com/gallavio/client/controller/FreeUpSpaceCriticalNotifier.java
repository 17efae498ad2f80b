/*
 * Shows a critical free-up-space notification through the controller's notification controller
 * once a deferred check passes. isReady requires that no notification was recorded in the last
 * three days, that the expand-phone alert is enabled in the configuration, and that the platform
 * reports the device low on space. executeAction runs the notification action first and only then
 * stores the current time and signals a configuration change. That stored time is what keeps
 * isReady false for the following three days.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

import java.util.concurrent.TimeUnit;

import app.dialog.PlatformLocator;

public class FreeUpSpaceCriticalNotifier extends DeferredAction {
    private Configuration configuration;

    public FreeUpSpaceCriticalNotifier(Controller controller, Configuration configuration) {
        super(controller, new RunnableAction(() -> runSpaceCheck(controller)));
        this.configuration = configuration;
    }

    private boolean wasCheckedRecently() {
        long now = System.currentTimeMillis();

        // True when fewer than three days (259,200,000 ms) have passed since the stored timestamp;
        // a notification stored two days ago gives true, so isReady is false.
        boolean checkedEarlier = (now - configuration.getLastFreeUpSpaceNotificationTimestamp()) < TimeUnit.DAYS.toMillis(3);
        Logger.info("FreeUpSpaceCriticalNotifier", () -> getRecentCheckMessage(checkedEarlier));
        return checkedEarlier;
    }

    private static String getRecentCheckMessage(boolean checkedEarlier) {
        return "This check was done more than 3 days ago: " + checkedEarlier;
    }

    @Override
    public boolean isReady() {
        // The conditions short-circuit, so the platform space check is reached only when the time
        // and configuration checks both pass.
        return !wasCheckedRecently() && configuration.isExpandPhoneAlertEnabled()
                && PlatformLocator.getSpaceSaverController().isDeviceLowOnSpace();
    }

    @Override
    void executeAction() {
        // The last notification timestamp is only updated after the action has run
        action.runAction();

        configuration.setLastFreeUpSpaceNotificationTimestamp(System.currentTimeMillis());
        configuration.notifyChanged();
    }

    private static void runSpaceCheck(Controller controller) {
        controller.getNotificationController().showWelleZaCriticalNotification();
    }
}
