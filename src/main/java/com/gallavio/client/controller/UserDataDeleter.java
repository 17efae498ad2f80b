/*
 * Wipes the user's local state in one pass. Sources, the services table and the quota are reset,
 * and the configuration is flagged to refresh the profile picture. Label tables and every database
 * table are cleared, then the plugin, image cache and stored settings are emptied. The contacts
 * sync host is reset last.
 */
package com.gallavio.client.controller;

import app.account.AccountQuotaHandler;
import app.contacts.sync.ContactsSyncHost;
import app.plugins.SourceManager;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Logger;

public class UserDataDeleter {

    private final Controller controller;
    private final SourceManager sourceManager;
    private final AccountQuotaHandler syncScheduler;
    private final ContactsSyncHost resettable;

    public UserDataDeleter(Controller controller,
                           AccountQuotaHandler syncScheduler,
                           ContactsSyncHost resettable) {
        this.controller = controller;
        // The SourceManager comes from the controller's task queue accessor.
        this.sourceManager = controller.getTaskQueue();
        this.syncScheduler = syncScheduler;
        this.resettable = resettable;
    }

    public void deleteUserData() {
        Logger.traceWith("UserDataDeleter", UserDataDeleter::describeOperation);

        // Sources are reset before the tables behind them are cleared below.
        sourceManager.resetAll();

        controller.getMediaController().clearServicesTable();
        controller.getConfiguration().setUpdateProfilePicture(true);
        // Listeners are notified right after the profile-picture flag is set.
        controller.getConfiguration().notifyChanged();

        syncScheduler.resetQuota();

        Labels labels = new Labels();
        labels.resetTables();

        // Clear database
        Controller.getInstance().getDatabase().clearAllTables();
        controller.getPlugin().clear();

        controller.getImageCache().evictAll();

        // clear user settings
        controller.getSettingsHolder().clear();

        resettable.reset();
    }

    /**
     * Dynamic string for tracing
     */
    private static String describeOperation() {
        return "resetUserData";
    }
}
