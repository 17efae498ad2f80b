package com.gallavio.client.controller;

import com.gallavio.dal.EditPictureFeatureStore;

public class ResetDataController extends DeferredAction {

    private final EditPictureFeatureStore dataStore;

    public ResetDataController(Controller controller, EditPictureFeatureStore dataStore) {
        // When run, the action clears all data held by the controller's data manager.
        super(controller, new DeferredAction.RunnableAction(() -> resetData(controller)));
        this.dataStore = dataStore;
    }

    /**
     * The reset is ready only while the edit-picture feature is active in the store.
     */
    @Override
    public boolean isReady() {
        return dataStore.isFeatureActive();
    }

    private static void resetData(Controller controller) {
        controller.getDataManager().clearAll();
    }
}
