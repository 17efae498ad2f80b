/*
 * Extends the shared user-data wipe with Android cleanup. After the superclass deletion it resets
 * contact data when contacts permission is granted, empties the pending upload queue, clears
 * shared preferences and finally clears the app's shared state.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.contacts.sync.ContactsSyncManager;
import app.account.AccountQuotaHandler;
import app.contacts.sync.ContactsSyncHost;
import app.store.SharedPrefsStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.contacts.sync.PimDataResetter;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Logger;

import java.io.IOException;

public class AndroidUserDataDeleter extends UserDataDeleter {
    private final String deleterName = "AndroidUserDataDeleter";
    private Context context;

    public AndroidUserDataDeleter(Controller controller, AccountQuotaHandler quotaLoader, ContactsSyncHost tokenHelper, Context context) {
        super(controller, quotaLoader, tokenHelper);
        this.context = context;
    }

    @Override
    public void deleteUserData() {
        super.deleteUserData();
        try {
            // The PIM reset is skipped without contacts access; an IOException is logged and the
            // remaining cleanup still runs.
            if (Permissions.PermissionChecker.create(context).hasContactsAccess()) {
                new PimDataResetter(context, ContactsSyncManager.getInstance().getSyncStatus(), ContactsSyncManager.getInstance().getSettings()).reset();
            }
        } catch (IOException e) {
            Logger.error(deleterName, "Failed to reset PIM data", e);
        }
        PendingUploadRepository.getInstance(context).removeAll();
        new SharedPrefsStore(context).clear();
        deleteAppData();
    }

    /**
     * Protected, so subclasses may override how the app-wide shared state is cleared; it runs as
     * the last step.
     */
    protected void deleteAppData() {
        AppInitializer.fromContext(context).getSharedState().clear();
    }
}
