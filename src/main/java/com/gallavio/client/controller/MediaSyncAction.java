package com.gallavio.client.controller;

import app.tvpanel.TvPanelEnabledSync;

/**
 * Deferred action that shows the TV panel notification once isReady() holds.
 */
public class MediaSyncAction extends DeferredAction {
    public MediaSyncAction(Controller controller) {
        super(controller, new DeferredAction.RunnableAction(
                () -> refreshPlayback(controller)
        ));
    }

    private static void refreshPlayback(Controller controller) {
        controller.getNotificationController().showTvPanelNotification();
    }

    /**
     * The conditions are read again on every call, so configuration changes take effect without
     * rebuilding the action.
     */
    @Override
    public boolean isReady() {
        // Media sync enabled, auto upload folders configured and TV panel sync not enabled
        return controller.getCustomization().isMediaSyncEnabled() &&
               !controller.getCustomization().getAutoUploadFolders().isEmpty() &&
               !TvPanelEnabledSync.readEnabled(controller.getPlugin());
    }
}
