/*
 * Deferred action that shows the marketing frames notification through the controller. It reports
 * itself ready only while the edit picture feature store says the feature is active.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.EditPictureFeatureStore;

public class ResetDataController extends DeferredAction {

    private final EditPictureFeatureStore dataStore;

    public ResetDataController(Controller controller, EditPictureFeatureStore dataStore) {
        // When run, the action shows the marketing frames notification.
        super(controller, new DeferredAction.RunnableAction(() -> resetData(controller)));
        this.dataStore = dataStore;
    }

    @Override
    public boolean isReady() {
        return dataStore.isFeatureActive();
    }

    private static void resetData(Controller controller) {
        controller.getNotificationController().showMarketingFramesNotification();
    }
}
