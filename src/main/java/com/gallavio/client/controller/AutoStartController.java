package com.gallavio.client.controller;

import app.dialog.PlatformLocator;

/**
 * Deferred action that shows the expand phone (free up space) notification as soon as its conditions are met.
 */
public class AutoStartController extends DeferredAction{

    /**
     * The deferred action shows the notification through the controller once isReady allows it.
     */
    public AutoStartController( final Controller controller ) {
        super(controller, new  DeferredAction.RunnableAction( () -> startService(controller) ) );
    }

    private static void startService(Controller controller) {
        controller.getNotificationController().showWelleZaNormalNotification();
    }

    /**
     * All three conditions are read fresh on each call; any one failing keeps the action waiting.
     */
    @Override
    public boolean isReady() {
        return controller.getConfiguration().isExpandPhoneAlertEnabled()
                && PlatformLocator.getSpaceSaverController().isItemLimitReached()
                && !PlatformLocator.getSpaceSaverController().isDeviceLowOnSpace();
    }

}
